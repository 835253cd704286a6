/*
 * Stand-in for the title module's copy service: copies a master title and its assets.
 */
package com.tandbergtv.watchpoint.pmm.title;

import javax.ejb.Stateless;

import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.tandbergtv.watchpoint.pmm.entities.Title;

@Stateless
public class TitleCopyService implements ITitleCopyService {

    public Title createTitleCopy(long masterTitleId, boolean copyAssets) throws TitleCopyException {
        Title copy = new Title();
        copy.setOriginalId(masterTitleId);
        copyFrom(getTitle(masterTitleId), copy, copyAssets);
        return copy;
    }

    public Title overwriteTitleCopy(long copyTitleId) throws TitleCopyException {
        Title copy = getTitle(copyTitleId);
        copy.getAllAssets(false).clear();
        copyFrom(getTitle(copy.getOriginalId()), copy, true);
        return copy;
    }

    private void copyFrom(Title master, Title copy, boolean copyAssets) {
        copy.setStatus(master.getStatus());
        if (copyAssets) {
            for (Asset asset : master.getAllAssets(false)) {
                copy.addAsset(asset.copy());
            }
        }
    }

    private Title getTitle(Long titleId) throws TitleCopyException {
        Title title = titleId == null ? null
                : HibernateContext.getContext().getCurrentSession().get(Title.class, titleId);
        if (title == null) {
            throw new TitleCopyException("No title found with id: " + titleId);
        }
        return title;
    }
}
