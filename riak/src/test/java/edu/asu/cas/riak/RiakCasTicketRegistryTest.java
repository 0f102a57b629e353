package edu.asu.cas.riak;

import static org.junit.Assert.*;

import com.basho.riak.client.RiakClient;
import com.basho.riak.client.RiakLink;
import com.basho.riak.client.RiakObject;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.authentication.ImmutableAuthentication;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.ServiceTicketImpl;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;
import org.jasig.cas.ticket.support.MultiTimeUseOrTimeoutExpirationPolicy;
import org.jasig.cas.ticket.support.NeverExpiresExpirationPolicy;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class RiakCasTicketRegistryTest {

    @ClassRule
    public static final RiakStandIn riak = new RiakStandIn();

    private static int next;

    private RiakCasTicketRegistry registry;

    private String tgtId;

    private final Service service = new SimpleWebApplicationServiceImpl("http://localhost/app");

    @Before
    public void setUp() {
        registry = new RiakCasTicketRegistry(riak.url, 5000, 10);
        // Pre-increment, so the tests below can build their ST ids from the same value of next
        // that this TGT id carries.
        tgtId = "TGT-" + ++next + "-test";
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("mail", "alice@example.edu");
        // The principal id holds a literal "&amp;" so the round-trip test can check that storing
        // and loading leave it exactly as written.
        registry.addTicket(new TicketGrantingTicketImpl(tgtId, new ImmutableAuthentication(new SimplePrincipal("alice &amp; co", attributes)),
                new NeverExpiresExpirationPolicy()));
    }

    /** As CAS does it: the ST is granted through the TGT proxy, then added. */
    private void grant(String stId) {
        // The ST is granted from the TGT that getTicket returns, not from the one built in setUp.
        // Its policy allows 2 uses within 60000 ms.
        registry.addTicket(((TicketGrantingTicket) registry.getTicket(tgtId))
                .grantServiceTicket(stId, service, new MultiTimeUseOrTimeoutExpirationPolicy(2, 60000), true));
    }

    private RiakObject fetch(String bucket, String key) {
        // Reads the stored object with a separate client, bypassing the registry, so the tests see
        // the links exactly as Riak holds them.
        return new RiakClient(riak.url).fetch(bucket, key).getObject();
    }

    @Test
    public void ticketsRoundTripThroughTheProxies() {
        grant("ST-" + next + "-a");

        TicketGrantingTicket tgt = (TicketGrantingTicket) registry.getTicket(tgtId);
        Principal principal = tgt.getAuthentication().getPrincipal();
        // Escaped on write and unescaped on read, so it comes back as it was.
        assertEquals("alice &amp; co", principal.getId());
        assertEquals("alice@example.edu", principal.getAttributes().get("mail"));

        ServiceTicket st = (ServiceTicket) registry.getTicket("ST-" + next + "-a");
        assertEquals(tgtId, st.getGrantingTicket().getId());
        assertTrue(st.isValidFor(service));
        // isValidFor on the loaded ticket counted one use, and that count reads back from the
        // store as 1.
        assertEquals(1, registry.getRawTicket("ST-" + next + "-a").getCountOfUses());
        // One use out of the 2 allowed, well inside 60 s, so the ticket is still live.
        assertFalse(st.isExpired());

        // Expiring the loaded TGT must reach the store, as the raw read on the next line shows.
        tgt.expire();
        assertTrue(registry.getRawTicket(tgtId).isExpired());
        // updateTicket keeps the links that addTicket wrote.
        assertEquals(1, fetch("cas_tgts", tgtId).numLinks());
        assertEquals(1, fetch("cas_sts", "ST-" + next + "-a").numLinks());
    }

    @Test
    public void deletesServiceTicketsGrantingTicketsWithTheirsAndMissingOnes() {
        String st1 = "ST-" + next + "-1", st2 = "ST-" + next + "-2", st3 = "ST-" + next + "-3";
        grant(st1);
        grant(st2);
        grant(st3);

        // Deleting one ST reports true and leaves its TGT in place.
        assertTrue(registry.deleteTicket(st1));
        assertNull(registry.getTicket(st1));
        assertNotNull(registry.getTicket(tgtId));

        // Deleting the TGT also removes the STs still linked to it, st2 and st3.
        assertTrue(registry.deleteTicket(tgtId));
        assertNull(registry.getTicket(tgtId));
        assertNull(registry.getTicket(st2));
        assertNull(registry.getTicket(st3));

        // A second delete, like a delete of an unknown id, reports false rather than throwing.
        assertFalse(registry.deleteTicket(tgtId));
        assertFalse(registry.deleteTicket("ST-missing"));
    }

    @Test
    public void addingAServiceTicketLinksItAndItsGrantingTicketBothWays() {
        grant("ST-" + next + "-l");

        // The TGT points to the ST with the tag cas_st. The ST holds exactly one link, back to the
        // TGT, with the tag cas_tgt.
        assertTrue(fetch("cas_tgts", tgtId).hasLink(new RiakLink("cas_sts", "ST-" + next + "-l", "cas_st")));
        RiakObject st = fetch("cas_sts", "ST-" + next + "-l");
        assertEquals(1, st.numLinks());
        assertTrue(st.hasLink(new RiakLink("cas_tgts", tgtId, "cas_tgt")));
    }

    @Test
    public void theTicketGrantingTicketPrefixChoosesTheBucket() {
        assertTrue(registry.getTicket(tgtId) instanceof TicketGrantingTicket);
        // After this call only PGT- ids count as granting tickets, so TGT-n-test is looked up as
        // an ST.
        registry.setTicketGrantingTicketPrefix("PGT");
        // Now looked up as an ST, in the ST bucket, where it is not.
        assertNull(registry.getTicket(tgtId));
        assertFalse(registry.deleteTicket(tgtId));

        // With the new prefix, this id goes to the TGT bucket and comes back as a
        // TicketGrantingTicket.
        registry.addTicket(new TicketGrantingTicketImpl("PGT-" + next, new ImmutableAuthentication(new SimplePrincipal("bob")),
                new NeverExpiresExpirationPolicy()));
        assertTrue(registry.getTicket("PGT-" + next) instanceof TicketGrantingTicket);
    }

    @Test
    public void theTypePreservingAdapterRefusesClassesAndJsonWithoutType() {
        try {
            // The adapter accepts only interfaces; ServiceTicketImpl is a class, so the
            // constructor throws.
            new TypePreservingAdapter<ServiceTicketImpl>(getClass().getClassLoader(), ServiceTicketImpl.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("is not an interface"));
        }
        try {
            // JSON read as the interface Principal must name its concrete class in @type, and this
            // object has none.
            registry.getGson(getClass().getClassLoader()).fromJson("{\"id\":\"carol\"}", Principal.class);
            fail();
        } catch (JsonParseException e) {
            assertTrue(e.getMessage().contains("missing @type"));
        }
    }
}
