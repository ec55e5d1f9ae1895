package waves;

import java.io.Serializable;
import java.util.Date;

/**
 * One reading of the meter: the live one (WavesJFrame.oneShot) or a stored snapshot
 * (WavesJFrame.snapShot). It is Serializable, so changing its fields changes the stored form.
 */
public class ShotDat implements Serializable, Cloneable {
    public int ProbePN, ProbeSN, Span, RefLev, Index, AvgGood, tempCF, Battery;
    public float Ex, Ey, Ez, Emax, Eavg, Espt, Wp10, Ib50, Temper;
    public boolean FlagFilter, FlagGps, GpsLocked;
    public String GpsLAT = "0000.0000,N", GpsLONG = "00000.0000,E", GpsDATE = "010170", GpsTIME = "000000";
    public Date RTC_Counter = new Date(), ProbeProdDate = new Date(), ProbeTestDate = new Date(), GpsDate = new Date();

    /**
     * Copy for the snapshot list; the dates are shared, since they are replaced, never changed.
     */
    public ShotDat copy() {
        try {
            return (ShotDat) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
