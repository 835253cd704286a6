/*
 * Stand-in for the title module's copy service.
 */
package com.tandbergtv.watchpoint.pmm.title;

import javax.ejb.Local;

import com.tandbergtv.watchpoint.pmm.entities.Title;

@Local
public interface ITitleCopyService {

    /** A new, unsaved copy of the master (originalId = the master's id). */
    Title createTitleCopy(long masterTitleId, boolean copyAssets) throws TitleCopyException;

    /** Overwrites a saved copy with its master's status and assets. */
    Title overwriteTitleCopy(long copyTitleId) throws TitleCopyException;
}
