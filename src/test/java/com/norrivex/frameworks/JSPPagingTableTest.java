/*
 * Checks that JSPPagingTable sorts a Boolean column with false before true, keeping the insertion
 * order among equal values, and that it renders Boolean and Long cells with a CSS class named
 * after their type.
 */
package com.norrivex.frameworks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The paging table behind the document list: sorting and cell rendering. */
public class JSPPagingTableTest {

    @Test
    public void booleanColumnsSortAndRender() {
        JSPPagingTable table = new JSPPagingTable(10, new String[] {"title", "express"}, 0);
        table.addRow(new Object[] {"a", Boolean.FALSE});
        table.addRow(new Object[] {"b", Boolean.TRUE});
        table.addRow(new Object[] {"c", Boolean.FALSE});
        table.sortOnColumn(1);
        // a and c are both false and stay in the order they were added, so the expected order is a
        // c b.
        assertEquals("a c b", table.getKeyValue(0) + " " + table.getKeyValue(1) + " " + table.getKeyValue(2));
        assertEquals("<td class=\"JSPPagingCellBoolean\">true</td>", table.renderCell(Boolean.TRUE, null));
        assertEquals("<td class=\"JSPPagingCellLong\">5</td>", table.renderCell(Long.valueOf(5), null));
    }
}
