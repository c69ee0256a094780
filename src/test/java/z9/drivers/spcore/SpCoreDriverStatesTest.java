/*
 * Checks that the driver saves what an identified incoming controller reports. Data points are
 * saved with their values, and each one is acknowledged. Device aspect states are saved. Cred,
 * holder and area state records are saved with an account and age filter: only records of the
 * controller's account, or areas under the controller, are kept. A report older than the record
 * already stored does not replace it. Each test gets fresh support with one account and one
 * incoming controller. Its rows are saved before identified() starts the driver.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import z9.om.Account;
import z9.om.cred.Cred;
import z9.om.cred.state.ControlledAreaStateRecord;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DataPoint;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.spcore.proto.SpCoreProto.DbChangeValidationReq;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;

/** Issue 15, jobs 31-33: what a controller reports about its devices, creds, holders and areas is saved. */
class SpCoreDriverStatesTest
{
    /**
     * Recreated for every test by connect() and released by close().
     */
    private SpCoreDriverTestSupport support;
    private Account account;
    private Controller controller;

    @BeforeEach
    void connect() throws Exception
    {
        support = new SpCoreDriverTestSupport();
        account = support.addAccount();
        controller = support.addIncomingController(account, "00:1a:2b:3c:4d:31", "secret");
    }

    @AfterEach
    void close() throws Exception
    {
        support.close();
    }

    /**
     * Tests call this after saving their rows, so those rows exist before the driver starts.
     */
    private SpCoreDriverTestSupport.ControllerPeer identified() throws Exception
    {
        support.start();
        return support.connectIdentified(controller, "secret");
    }

    @Test
    void dataPointsAreSavedWithTheirValues() throws Exception
    {
        // The sensor sits under the controller as its physical parent.
        Dev sensor = support.inSession(s ->
        {
            Dev d = new Dev();
            d.setName("sensor");
            d.setPhysicalParent(s.get(Controller.class, controller.getUnid()));
            s.save(d);
            return d;
        });
        SpCoreDriverTestSupport.ControllerPeer peer = identified();
        // The acquisition ties the sensor's unid to the PRIMARY aspect. Data point 77 refers to
        // that acquisition. Enum values travel as ordinals.
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DATA_POINT)
                .addAcquisition(SpCoreProtoData.Acquisition.newBuilder().setUnid(sensor.getUnid())
                        .setDevAspect(DevAspect.PRIMARY.ordinal()))
                .addDataPoint(SpCoreProtoData.DataPoint.newBuilder().setUnid(77).setAcquisitionUnid(sensor.getUnid())
                        .setRawValue(512).setCookedValue(21.5).setActivityState(ActivityState.WARNING.ordinal())));

        // The controller is told to consume point 77. The table is read right after this reply, so
        // the test relies on the point being saved before it is acknowledged.
        SpCoreMessage control = peer.await(SpCoreMessage.Type.DATA_POINT_CONTROL);
        assertEquals(List.of(77L), control.getDataPointControl().getConsumeDataPointList());
        List<DataPoint> saved = support.inSession(s -> s.createQuery("from DataPoint", DataPoint.class).list());
        assertEquals(1, saved.size());
        DataPoint p = saved.get(0);
        assertEquals(sensor.getUnid(), p.getDev().getUnid());
        assertEquals(DevAspect.PRIMARY, p.getDevAspect());
        // compareTo compares by value and ignores scale, so a stored 512.00 still matches 512.
        // BigDecimal.equals would not.
        assertEquals(0, new BigDecimal("512").compareTo(p.getRawValue()));
        assertEquals(0, new BigDecimal("21.5").compareTo(p.getCookedValue()));
        assertEquals(ActivityState.WARNING, p.getActivityState());
    }

    @Test
    void devStateRecordsAreSaved() throws Exception
    {
        // The door has no physical parent, yet the controller's report about it is still saved.
        Dev door = support.inSession(s ->
        {
            Dev d = new Dev();
            d.setName("door");
            s.save(d);
            return d;
        });
        SpCoreDriverTestSupport.ControllerPeer peer = identified();
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DEV_STATE_RECORD)
                .addDevStateRecord(SpCoreProtoData.DevStateRecord.newBuilder().setDevUnid(door.getUnid())
                        .addDevAspectState(SpCoreProtoData.DevAspectState.newBuilder()
                                .setDevAspect(DevAspect.PRIMARY.ordinal())
                                .setActivityState(ActivityState.ACTIVE.ordinal()).setData("open"))));

        // The driver sends no reply to this record, so the test polls. The condition holds once
        // the record has a PRIMARY state that is ACTIVE with data "open".
        SpCoreDriverTestSupport.awaitCondition("the door's state saved", () -> support.inSession(s -> s.createQuery(
                "from DevStateRecord where dev.unid = :u", DevStateRecord.class).setParameter("u", door.getUnid())
                .uniqueResultOptional().map(r -> r.getAspectStates().get(DevAspect.PRIMARY)).filter(
                        a -> a.getActivityState() == ActivityState.ACTIVE && "open".equals(a.getData())).isPresent()));
    }

    @Test
    void credHolderAndAreaStatesOfTheAccountAreSavedOlderAndForeignOnesNot() throws Exception
    {
        // A second account whose cred and holder the controller must not change.
        Account other = support.addAccount();
        Date stored = new Date(2_000_000_000_000L);
        Object[] o = support.inSession(s ->
        {
            Cred mine = cred(s, account);
            Cred foreign = cred(s, other);
            Cred newer = cred(s, account);
            // An existing record for the cred named newer, whose lastModified is the stored time.
            CredStateRecord r = new CredStateRecord(newer);
            r.getCredState().setLastModified(stored);
            s.save(r);
            CredHolder holder = new CredHolder();
            holder.setAccount(account);
            s.save(holder);
            CredHolder foreignHolder = new CredHolder();
            foreignHolder.setAccount(other);
            s.save(foreignHolder);
            ControlledArea area = new ControlledArea();
            area.setPhysicalParent(s.get(Controller.class, controller.getUnid()));
            s.save(area);
            // An area with no parent, so it is not under this controller.
            ControlledArea elsewhere = new ControlledArea();
            s.save(elsewhere);
            // Returned as an array so the session can hand back all seven objects. They are cast
            // back by index below.
            return new Object[] {mine, foreign, newer, holder, foreignHolder, area, elsewhere};
        });
        SpCoreDriverTestSupport.ControllerPeer peer = identified();
        // One second before the stored time, so the report for newer is older than its saved
        // record.
        long t = stored.getTime() - 1000;
        // All seven records travel in one MULTI message.
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.MULTI)
                .addCredStateRecord(credState((Cred) o[0], t))
                .addCredStateRecord(credState((Cred) o[1], t))
                .addCredStateRecord(credState((Cred) o[2], t))
                .addCredHolderStateRecord(holderState((CredHolder) o[3], t))
                .addCredHolderStateRecord(holderState((CredHolder) o[4], t))
                .addControlledAreaStateRecord(areaState((ControlledArea) o[5], t))
                .addControlledAreaStateRecord(areaState((ControlledArea) o[6], t)));
        // The validation request is answered after the MULTI. Waiting for its response orders the
        // table reads after the MULTI is handled.
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE_VALIDATION_REQ)
                .setDbChangeValidationReq(DbChangeValidationReq.newBuilder().setRequestId(1)));
        peer.await(SpCoreMessage.Type.DB_CHANGE_VALIDATION_RESP);

        Map<Integer, Date> creds = support.inSession(s -> s.createQuery("from CredStateRecord", CredStateRecord.class)
                .stream().collect(Collectors.toMap(r -> r.getCred().getUnid(), r -> r.getCredState().getLastModified())));
        // Mine is saved at time t. Foreign is dropped. Newer keeps its stored time rather than the
        // older t.
        assertEquals(Map.of(((Cred) o[0]).getUnid(), new Date(t), ((Cred) o[2]).getUnid(), stored), creds);
        List<Integer> holders = support.inSession(s -> s.createQuery("from CredHolderStateRecord",
                CredHolderStateRecord.class).stream().map(r -> r.getCredHolder().getUnid()).collect(Collectors.toList()));
        // Only the holder of the controller's account gets a record.
        assertEquals(List.of(((CredHolder) o[3]).getUnid()), holders);
        List<Integer> areas = support.inSession(s -> s.createQuery("from ControlledAreaStateRecord",
                ControlledAreaStateRecord.class).stream().map(r -> r.getControlledArea().getUnid())
                .collect(Collectors.toList()));
        // Only the area under the controller gets a record.
        assertEquals(List.of(((ControlledArea) o[5]).getUnid()), areas);
    }

    private static Cred cred(Session s, Account account)
    {
        Cred c = new Cred();
        c.setAccount(account);
        s.save(c);
        return c;
    }

    /**
     * Times travel as epoch milliseconds.
     */
    private static SpCoreProtoData.DateTimeData at(long millis)
    {
        return SpCoreProtoData.DateTimeData.newBuilder().setMillis(millis).build();
    }

    /**
     * Each state record carries only the unid and lastModified, since the filtering depends on
     * nothing else.
     */
    private static SpCoreProtoData.CredStateRecord credState(Cred c, long t)
    {
        return SpCoreProtoData.CredStateRecord.newBuilder().setCredUnid(c.getUnid())
                .setCredState(SpCoreProtoData.CredState.newBuilder().setLastModified(at(t))).build();
    }

    private static SpCoreProtoData.CredHolderStateRecord holderState(CredHolder h, long t)
    {
        return SpCoreProtoData.CredHolderStateRecord.newBuilder().setCredHolderUnid(h.getUnid())
                .setCredHolderState(SpCoreProtoData.CredHolderState.newBuilder().setLastModified(at(t))).build();
    }

    private static SpCoreProtoData.ControlledAreaStateRecord areaState(ControlledArea a, long t)
    {
        return SpCoreProtoData.ControlledAreaStateRecord.newBuilder().setControlledAreaUnid(a.getUnid())
                .setControlledAreaState(SpCoreProtoData.ControlledAreaState.newBuilder().setLastModified(at(t))).build();
    }
}
