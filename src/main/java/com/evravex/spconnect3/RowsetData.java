/*
 * Plain holder for a named set of rows, each row an array of strings.
 */
package com.evravex.spconnect3;

import java.util.List;

public class RowsetData {

    public String name;
    public List<String[]> rows;


}
