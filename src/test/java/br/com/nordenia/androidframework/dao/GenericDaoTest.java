/*
 * Tests the generic DAO through NetworkLogDao under Robolectric. One test inserts rows and checks
 * the sorted synchronous findAll and findById; the other uses LogLoader to check that the listener
 * form of findAll hands local rows to onLoad and server rows to onUpdate, or null to onUpdate when
 * only local data is asked for.
 */
package br.com.nordenia.androidframework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.wifinacidade.Harness;
import br.com.nordenia.wifinacidade.dao.NetworkLogDao;
import br.com.nordenia.wifinacidade.domain.NetworkLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericDaoTest {

    /** A caller's DAO: local rows from the table, remote rows from the server's clock. */
    private static class LogLoader extends NetworkLogDao {
        @Override
        protected List<NetworkLog> getFromLocal() {
            // The synchronous findAll, so onLoad should see exactly the table's rows.
            return findAll();
        }

        @Override
        protected List<NetworkLog> getFromRemote(Connection connection) {
            try {
                String now = connection.request("https://web.hotspot.example/web_service/timestamp.php");
                return Collections.singletonList(new NetworkLog(now, 1));
            } catch (IOException e) {
                // A network failure fails the test instead of being hidden as an empty list.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void findAllOrdersByTheColumnsAndFindByIdReturnsTheRow() {
        // open returns the DAO itself, typed as the subclass as the LogLoader test shows, so it
        // chains from the constructor.
        NetworkLogDao dao = new NetworkLogDao().open();
        long a = dao.insert(new NetworkLog("a", 2));
        long b = dao.insert(new NetworkLog("b", 1));
        dao.insert(new NetworkLog("c", 2));

        // Ascending by type then _id gives b (type 1) before a and c (type 2); descending by _id
        // gives c, b, a, which holds only if ids grow in insert order.
        assertEquals("[b, a, c]", contents(dao.findAll(true, "type", "_id")));
        assertEquals("[c, b, a]", contents(dao.findAll(false, "_id")));
        NetworkLog found = dao.findById(b);
        assertEquals(Long.valueOf(b), found.getId());
        assertEquals("b", found.getContent());
        assertEquals(1, found.getType());
        // An id past every inserted one has no row, and findById returns null rather than
        // throwing.
        assertNull(dao.findById(a + 100));
        dao.close();
    }

    @Test
    public void findAllGivesLocalRowsToOnLoadAndRemoteRowsOrNullToOnUpdate() {
        Harness.context();
        LogLoader dao = new LogLoader().open();
        dao.insert(new NetworkLog("local", 1));

        // Same DAO and row for both runs: false also asks the server, true stays local.
        for (boolean localOnly : new boolean[]{false, true}) {
            AtomicReference<List<NetworkLog>> loaded = new AtomicReference<>();
            AtomicReference<List<NetworkLog>> updated = new AtomicReference<>();
            AtomicBoolean done = new AtomicBoolean();
            dao.findAll(new LoadDataTask.LoadListener<NetworkLog>() {
                @Override
                public void onLoad(List<NetworkLog> list) {
                    loaded.set(list);
                }

                @Override
                public void onUpdate(List<NetworkLog> list) {
                    updated.set(list);
                    done.set(true);
                }
            }, localOnly);
            // done is set only in onUpdate, so the test passes only if onUpdate runs even when
            // localOnly is true, then with null.
            Harness.waitFor(done::get);

            assertEquals("[local]", contents(loaded.get()));
            if (localOnly) {
                assertNull(updated.get());
            } else {
                // Exactly one remote row, not merged with the local one.
                assertEquals(1, updated.get().size());
                assertEquals(16, updated.get().get(0).getContent().length()); // "yyyy-MM-dd HH:mm"
            }
        }
        dao.close();
    }

    /**
     * Reduces logs to their contents in list order, so the inserted rows above compare as "[b, a,
     * c]".
     */
    private static String contents(List<NetworkLog> logs) {
        List<String> contents = new ArrayList<>();
        for (NetworkLog log : logs) {
            contents.add(log.getContent());
        }
        return contents.toString();
    }
}
