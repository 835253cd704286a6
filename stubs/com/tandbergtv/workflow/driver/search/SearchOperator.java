/*
 * Stand-in for the workflow's search operators.
 */
package com.tandbergtv.workflow.driver.search;

public enum SearchOperator {
    EQUAL
}
