// Stand-in for the platform's data point record of a device aspect (the platform can't be had).
package z9.om.dev.state;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import z9.om.dev.Dev;

/** One measured value of an aspect of a device. */
@Entity
public class DataPoint
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @ManyToOne
    private Dev dev;
    @Enumerated(EnumType.STRING)
    private DevAspect devAspect;
    private Date hwTime;
    private Date dbTime;
    private BigDecimal rawValue;
    private BigDecimal cookedValue;
    @Enumerated(EnumType.STRING)
    private ActivityState activityState;

    public Dev getDev() { return dev; }
    public void setDev(Dev dev) { this.dev = dev; }
    public DevAspect getDevAspect() { return devAspect; }
    public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }
    public void setHwTime(Date hwTime) { this.hwTime = hwTime; }
    public void setDbTime(Date dbTime) { this.dbTime = dbTime; }
    public BigDecimal getRawValue() { return rawValue; }
    public void setRawValue(BigDecimal rawValue) { this.rawValue = rawValue; }
    public BigDecimal getCookedValue() { return cookedValue; }
    public void setCookedValue(BigDecimal cookedValue) { this.cookedValue = cookedValue; }
    public ActivityState getActivityState() { return activityState; }
    public void setActivityState(ActivityState activityState) { this.activityState = activityState; }
}
