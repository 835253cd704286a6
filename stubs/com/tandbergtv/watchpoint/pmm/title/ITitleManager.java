/*
 * Stand-in for the title module's title manager.
 */
package com.tandbergtv.watchpoint.pmm.title;

import javax.ejb.Local;

import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.core.TitleValidationException;
import com.tandbergtv.watchpoint.pmm.entities.ITitleActionSource;
import com.tandbergtv.watchpoint.pmm.entities.Title;

@Local
public interface ITitleManager {

    Title get(long titleId);

    Title getForUpdate(long titleId);

    /** Saves a new title; skipValidation saves it even when it is not valid. */
    void create(Title title, boolean skipValidation, ITitleActionSource source) throws TitleValidationException;

    void update(Title title, boolean skipValidation, ITitleActionSource source) throws TitleValidationException;

    void delete(long titleId);

    /** Keeps only the asset's files that carry the lookup key; a null key keeps them all. */
    void filterFiles(Asset asset, String lookupKey);

    /** Records the names of the asset's files in its "Files" metadata field. */
    void updateWithFileMetadata(Asset asset, String lookupKey);
}
