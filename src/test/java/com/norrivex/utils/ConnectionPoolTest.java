/*
 * Checks that a pool limited to a single connection makes a second getConnection wait and then
 * throw SQLException, tolerates freeing null, hands the freed connection out again, and closes it
 * on release.
 */
package com.norrivex.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrivex.TestSupport;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class ConnectionPoolTest {

    @Test
    public void waitsForAFreeConnectionThenGivesUp() throws Exception {
        Properties cfg = TestSupport.config();
        ConnectionPool pool = new ConnectionPool("test", cfg.getProperty("db.url"), cfg.getProperty("db.user"),
            cfg.getProperty("db.pwd"), 1, 1, 200, new Log(new ByteArrayOutputStream()));
        Connection con = pool.getConnection();
        long start = System.currentTimeMillis();
        try {
            pool.getConnection();
            fail("a second connection beyond max");
        } catch (SQLException e) {
            // The elapsed time must reach the same 200 ms passed to the constructor, so the pool
            // waited for a free connection rather than failing at once.
            assertTrue(System.currentTimeMillis() - start >= 200);
        }
        pool.freeConnection(null);
        pool.freeConnection(con);
        // assertSame requires the freed connection object itself to be reused, not a newly opened
        // one.
        assertSame(con, pool.getConnection());
        pool.freeConnection(con);
        pool.release();
        assertTrue(con.isClosed());
    }
}
