/*
 * Stand-in for the title module's title manager: reads and writes titles in the database. A title
 * is valid when it has at least one asset.
 */
package com.tandbergtv.watchpoint.pmm.title;

import java.util.TreeSet;

import javax.ejb.Stateless;

import org.apache.log4j.Logger;
import org.hibernate.LockMode;
import org.hibernate.Session;

import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.core.TitleValidationException;
import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.tandbergtv.watchpoint.pmm.entities.ITitleActionSource;
import com.tandbergtv.watchpoint.pmm.entities.Title;

@Stateless
public class TitleManager implements ITitleManager {

    private static final Logger logger = Logger.getLogger(TitleManager.class);

    public Title get(long titleId) {
        return getSession().get(Title.class, titleId);
    }

    public Title getForUpdate(long titleId) {
        return getSession().get(Title.class, titleId, LockMode.PESSIMISTIC_WRITE);
    }

    public void create(Title title, boolean skipValidation, ITitleActionSource source)
            throws TitleValidationException {
        validate(title, skipValidation);
        title.setVersion(1);
        getSession().save(title);
        logger.info("Title " + title.getId() + " created by " + describe(source));
    }

    public void update(Title title, boolean skipValidation, ITitleActionSource source)
            throws TitleValidationException {
        validate(title, skipValidation);
        title.setVersion(title.getVersion() + 1);
        getSession().saveOrUpdate(title);
        logger.info("Title " + title.getId() + " updated by " + describe(source));
    }

    public void delete(long titleId) {
        getSession().delete(getSession().get(Title.class, titleId));
    }

    public void filterFiles(Asset asset, String lookupKey) {
        if (lookupKey != null) {
            asset.getFiles().values().removeIf(key -> !lookupKey.equals(key));
        }
    }

    public void updateWithFileMetadata(Asset asset, String lookupKey) {
        asset.getFields().put("Files", String.join(",", new TreeSet<String>(asset.getFiles().keySet())));
    }

    private void validate(Title title, boolean skipValidation) throws TitleValidationException {
        if (!skipValidation && title.getAllAssets(false).isEmpty()) {
            throw new TitleValidationException("Title " + title.getId() + " has no asset");
        }
    }

    private String describe(ITitleActionSource source) {
        return source == null ? "unknown" : source.getName() + " " + source.getSourceId();
    }

    private Session getSession() {
        return HibernateContext.getContext().getCurrentSession();
    }
}
