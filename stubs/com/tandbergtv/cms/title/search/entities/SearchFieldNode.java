/*
 * Stand-in for the title search's search field: conjunctive fields must all match.
 */
package com.tandbergtv.cms.title.search.entities;

public abstract class SearchFieldNode {

    private boolean conjunction;

    public boolean isConjunction() {
        return conjunction;
    }

    public void setConjunction(boolean conjunction) {
        this.conjunction = conjunction;
    }
}
