/*
 * Stand-in for the title search's parameter types.
 */
package com.tandbergtv.cms.title.search.entities;

public enum ParamType {
    VALUE
}
