// Stand-in for the platform's z9.util.Logging (the platform can't be had).
package z9.util;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.hibernate.proxy.HibernateProxyHelper;

import z9.config.HostGrantConfig;
import z9.db.DbChange;
import z9.drivers.access.SerializableDoorAccessTransactionSequence;
import z9.om.Account;
import z9.om.IntUnique;
import z9.om.Taggable;
import z9.om.cred.state.ControlledAreaStateRecord;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.dev.Dev;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.ControllerConfig;
import z9.om.evt.Evt;

/** Log text for the platform's objects. */
public final class Logging
{
    private Logging()
    {
    }

    /** Logs the lines in a box of stars at info level. */
    public static void banner(Logger logger, String[] lines)
    {
        int width = 0;
        for (String line : lines)
            width = Math.max(width, line.length());
        String border = "*".repeat(width + 4);
        logger.info(border);
        for (String line : lines)
            logger.info("* " + line + " ".repeat(width - line.length()) + " *");
        logger.info(border);
    }

    /** "Controller(unid=5, tag=x, name=y)"; null as "null". */
    public static String toRefString(Object o)
    {
        if (o == null)
            return "null";
        StringBuilder sb = new StringBuilder(HibernateProxyHelper.getClassWithoutInitializingProxy(o).getSimpleName()).append('(');
        if (o instanceof IntUnique)
            sb.append("unid=").append(((IntUnique) o).getUnid());
        else if (o instanceof Account)
            sb.append("unid=").append(((Account) o).getUnid());
        if (o instanceof Taggable && ((Taggable) o).getTag() != null)
            sb.append(", tag=").append(((Taggable) o).getTag());
        if (o instanceof Dev && ((Dev) o).getName() != null)
            sb.append(", name=").append(((Dev) o).getName());
        return sb.append(')').toString();
    }

    /** "[IO_CONTROLLER 5 name] " */
    public static String logPrefix(Dev dev)
    {
        if (dev == null)
            return "";
        return "[" + dev.getDevType() + " " + dev.getUnid() + (dev.getName() == null ? "" : " " + dev.getName()) + "] ";
    }

    public static String evtToString(Evt evt)
    {
        if (evt == null)
            return "null";
        return "Evt(unid=" + evt.getUnid() + " evtCode=" + evt.getEvtCode() + " hwTime=" + evt.getHwTime()
            + " dev=" + (evt.getEvtDevRef() == null ? null : evt.getEvtDevRef().getUnid() + "/" + evt.getEvtDevRef().getName())
            + (evt.getSeqNo() == null ? "" : " seqNo=" + evt.getSeqNo()) + (evt.getUuid() == null ? "" : " uuid=" + evt.getUuid())
            + (evt.getData() == null ? "" : " data=" + evt.getData()) + ")";
    }

    public static String devStateRecordToString(DevStateRecord record)
    {
        if (record == null)
            return "null";
        StringBuilder sb = new StringBuilder("DevStateRecord(dev=").append(toRefString(record.getDev()));
        for (Map.Entry<DevAspect, DevAspectState> e : record.getAspectStates().entrySet())
        {
            DevAspectState s = e.getValue();
            sb.append(' ').append(e.getKey()).append("={comm=").append(s.getFreshCommState()).append(" activity=")
                .append(s.getFreshActivityState()).append(s.getData() == null ? "" : " data=" + s.getData()).append('}');
        }
        return sb.append(')').toString();
    }

    public static String credStateRecordToString(CredStateRecord record)
    {
        return record == null ? "null"
            : "CredStateRecord(cred=" + toRefString(record.getCred()) + " lastModified=" + record.getCredState().getLastModified() + ")";
    }

    public static String credHolderStateRecordToString(CredHolderStateRecord record)
    {
        return record == null ? "null"
            : "CredHolderStateRecord(credHolder=" + toRefString(record.getCredHolder()) + " lastModified="
                + record.getCredHolderState().getLastModified() + ")";
    }

    public static String controlledAreaStateRecordToString(ControlledAreaStateRecord record)
    {
        return record == null ? "null"
            : "ControlledAreaStateRecord(controlledArea=" + toRefString(record.getControlledArea()) + " lastModified="
                + record.getControlledAreaState().getLastModified() + ")";
    }

    /** The config without its password. */
    public static String controllerConfigToString(ControllerConfig config)
    {
        if (config == null)
            return "null";
        return "ControllerConfig(arch=" + config.getArch() + " devInitiatesConnection=" + config.getDevInitiatesConnection()
            + " syncEvtTracking=" + config.getSyncEvtTracking() + " encryptionKeyRef="
            + (config.getEncryptionKeyRef() == null ? null : config.getEncryptionKeyRef().getUnid()) + " password="
            + (NullSafe.isNullOrBlank(config.getPassword()) ? "<none>" : "<set>") + ")";
    }

    public static String hostGrantConfigToString(HostGrantConfig config)
    {
        return config == null ? "null" : "HostGrantConfig(enabled=" + config.isEnabled() + " timeout=" + config.getTimeout() + ")";
    }

    public static String dbChangesToString(List<DbChange> changes)
    {
        return changes == null ? "null" : changes.size() + " " + changes;
    }

    public static String serializableDoorAccessTransactionSequenceToString(SerializableDoorAccessTransactionSequence sequence)
    {
        return String.valueOf(sequence);
    }

    /** Time since startMillis, e.g. "1.234s". */
    public static String formatElapsedTime(long startMillis)
    {
        return formatMillisDuration(System.currentTimeMillis() - startMillis);
    }

    /** e.g. "850ms", "12.345s", "3m 4.005s", "2h 0m 1.000s". */
    public static String formatMillisDuration(long millis)
    {
        if (millis < 0)
            return "-" + formatMillisDuration(-millis);
        if (millis < 1000)
            return millis + "ms";
        long hours = millis / 3600000;
        long minutes = (millis / 60000) % 60;
        String seconds = String.format("%d.%03ds", (millis / 1000) % 60, millis % 1000);
        if (hours > 0)
            return hours + "h " + minutes + "m " + seconds;
        return minutes > 0 ? minutes + "m " + seconds : seconds;
    }
}
