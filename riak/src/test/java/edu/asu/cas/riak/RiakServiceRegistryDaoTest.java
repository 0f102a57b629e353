package edu.asu.cas.riak;

import static org.junit.Assert.*;

import java.util.List;

import org.jasig.cas.services.RegisteredService;
import org.jasig.cas.services.RegisteredServiceImpl;
import org.junit.ClassRule;
import org.junit.Test;

public class RiakServiceRegistryDaoTest {

    @ClassRule
    public static final RiakStandIn riak = new RiakStandIn();

    @Test
    public void savesLoadsFindsAndDeletesServices() {
        RiakServiceRegistryDao dao = new RiakServiceRegistryDao(riak.url, 5000, 10);
        RegisteredServiceImpl first = new RegisteredServiceImpl();
        first.setName("first");
        first.setServiceId("http://localhost/first/**");
        RegisteredServiceImpl second = new RegisteredServiceImpl();
        second.setName("second");
        second.setServiceId("https://example.edu/**");

        // The first save gives the service a new id, not -1.
        long id = dao.save(first).getId();
        assertNotEquals(-1, id);
        dao.save(second);
        assertEquals(2, dao.load().size());

        first.setDescription("edited");
        // Saving again with the same id updates the stored service in place, so the count stays at
        // 2.
        dao.save(first);
        assertEquals(id, first.getId());
        RegisteredService found = dao.findServiceById(id);
        assertEquals("first", found.getName());
        assertEquals("edited", found.getDescription());
        assertEquals("http://localhost/first/**", found.getServiceId());
        assertEquals(2, dao.load().size());

        assertTrue(dao.delete(first));
        assertNull(dao.findServiceById(id));
        // The service is already gone, so the second delete reports false.
        assertFalse(dao.delete(first));
        List<RegisteredService> left = dao.load();
        assertEquals(1, left.size());
        assertEquals("second", left.get(0).getName());

        // Another node deletes the service after the listing: it is skipped, not a null entry.
        RiakServiceRegistryDao racing = new RiakServiceRegistryDao(riak.url, 5000, 10) {
            @Override
            protected RegisteredService findServiceById(String key) {
                dao.delete(second);
                return super.findServiceById(key);
            }
        };
        assertEquals(0, racing.load().size());
    }
}
