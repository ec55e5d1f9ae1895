package waves;

import java.io.Serializable;
import java.util.Date;

/**
 * One stored acquisition: probe and GPS metadata plus seven per-sample channels. It is
 * Serializable, so changing its fields changes the stored form.
 */
public class AcquDat implements Serializable {
    public  int nSample   = 245760;            //number of acquired samples
    public  int tSample;                    //sampling interval
    /**
     * Bit 0x8000 selects Fahrenheit for this record's temperatures.
     */
    public  int keybStop;
    public  Date acquDate = new Date();

    public  boolean flagFilter;             //software filter applied
    public  boolean flagGps;                //GPS is on
    public  boolean gpsLocked;              //GPS locked on satellites
    public  String  gpsLAT;                 //latitude
    public  String  gpsLONG;                //longitude
    public  String  gpsDATE;                //gps date
    public  String  gpsTIME;                //gps time
    public  Date    gpsDate = new Date();   //GPS date
    public  int tavg;
    public  int checkSumACQ;
    public  int pN;                         //probe part number
    public  int sN;                         //probe serial number
    public  Date prodDate = new Date();
    public  Date testDate = new Date();
    public  int index;
    public  int span;
    public  int reflev;
    public  boolean corrupted;              //dump file was corrupted
    public  float median;
    public  float min,max,rmsmax;

    /**
     * Arrays are sized from nSample when the object is built. 245760 floats take 983040 bytes
     * each, about 6.9 MB for all seven. Changing nSample later does not resize them.
     */
    public float[] x = new float[nSample];        //x channel
    public float[] y = new float[nSample];        //y channel
    public float[] z = new float[nSample];        //z channel
    public float[] iso = new float[nSample];      //isotropic
    public float[] rms = new float[nSample];      //rms
    public float[] t = new float[nSample];        //temperature
    public float[] idx = new float[nSample];      //quantity measured by special probes
}
