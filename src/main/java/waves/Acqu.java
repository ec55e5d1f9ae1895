/*
 * Runs the acquisition loop on its own thread. It drives the instrument through Comm and writes
 * status and samples into the shared static fields and widgets of WavesJFrame. In real mode it
 * sends the full setup sequence again whenever the run flag, span, reference level, probe or
 * trigger settings differ from those last applied. About once a second it refreshes temperature,
 * GPS and battery through Comm.getShot, then reads either a finished acquisition or a
 * flow-sampling block and starts the next cycle. In test mode it sends no device commands and
 * paces loadData with sleeps. The loop ends when setstop sets the volatile flag or a Comm call
 * fails.
 */
package waves;

import java.awt.Color;

public class Acqu implements Runnable {
    /**
     * Volatile so a setstop call from another thread is seen here; it is checked between device
     * commands, so a stop can cut a setup sequence short.
     */
    private static volatile boolean stopRequested = false;
    /**
     * True while run is executing, in either mode; cleared just before run returns.
     */
    static boolean acquiring = false;
    /**
     * Holds back the setup block until the first successful status read, so the device is not set
     * up from oneShot values that were never read.
     */
    private static boolean firstPass = true;
    /**
     * Reset to zero on each setup, span, level or probe change and each full read; raised by one
     * per flow-sampling block; in test mode it follows the loop index 0 to 63.
     */
    static int sampleCount=0;
    /**
     * Milliseconds between the two most recent full acquisitions read in real mode.
     */
    static long lastCycleMillis=0;

/**
 * automatic Acquisition cycle
 */
    public void run() {

        int x,blink;

        // runtime times the once-a-second status poll; cycletime marks the last full acquisition,
        // for lastCycleMillis.
        long runtime = System.currentTimeMillis();
        long cycletime=System.currentTimeMillis();

        acquiring = true;
        stopRequested = false;

        // blink flips between 0 and 1 at each status refresh, which makes the run button flash red
        // about once a second.
        blink=0;

        // Snapshot of the settings last sent to the device; since lastProbePN starts at 0, a
        // connected probe (non-zero ProbePN) forces a full setup on the first pass after firstPass
        // clears.
        boolean lastrunning=true;
        int lastProbePN=0;
        int triggermode=WavesJFrame.triggermode;
        int triggerval=WavesJFrame.triggerval;

        WavesJFrame.wJF.setProbe(true);

        if (!WavesJFrame.test) {
            //real mode

            firstPass = true;
            sampleCount=0;

            // Labelled so that a failed Comm call or a stop request can leave the whole do-while
            // from anywhere inside it.
            stopacq:
            do {

                //stop requested
                if (stopRequested) {
                    break stopacq;
                }

                //check for changes of the previous probe state
                if ((lastrunning!=WavesJFrame.running || WavesJFrame.oneShot.Span!=WavesJFrame.tscale ||  WavesJFrame.oneShot.RefLev!=WavesJFrame.reflev || lastProbePN!= WavesJFrame.oneShot.ProbePN || triggermode!=WavesJFrame.triggermode || (triggermode==1 && triggerval!=WavesJFrame.triggerval)) && ! firstPass) {

                    // The new settings are recorded before they are sent, so the same change is
                    // not applied again on the next pass even if a later step fails.
                    lastrunning=WavesJFrame.running;
                    triggermode=WavesJFrame.triggermode;
                    triggerval=WavesJFrame.triggerval;
                    sampleCount=0;
                    lastProbePN = WavesJFrame.oneShot.ProbePN;


                    // triggermode<<1 & 2 parses as (triggermode<<1)&2 and keeps bit 0 of the mode
                    // moved to bit 1, with the start bit clear: mode 1 gives 2, mode 2 gives 0.
                    if (!Comm.sercom(true,0,triggermode<<1 & 2)) //STC MCU setup
                        break stopacq;
                    if (stopRequested)
                        break stopacq;
                    if (! Comm.setMode(WavesJFrame.tscale,WavesJFrame.reflev))  //ADV MCU setup
                        break stopacq;
                    if (stopRequested)
                        break stopacq;

                    // Waits 300 ms after setMode before the trigger level or start command is
                    // sent.
                    Const.sleep(300);

                    if (triggermode>0) {
                        if (!Comm.setTriggerLevel(triggerval)) //trigger threshold
                            break stopacq;
                    }
                    if (stopRequested)
                        break stopacq;

                    // The start command adds bit 0 to the trigger bits, so mode 1 sends 3; it goes
                    // out only while running with a probe present, otherwise the device stays set
                    // up but idle.
                    if (lastrunning && WavesJFrame.oneShot.ProbePN !=0) {
                        if (!Comm.sercom(true,0,(triggermode<<1) + 1)) //start acq
                            break stopacq;
                    }

                }

                //done acquiring
                if (stopRequested)
                    break stopacq;

//****
                if (System.currentTimeMillis()-runtime>1000) {//Probe status

                    if (blink==0) blink=1;
                    else blink=0;

                    runtime = System.currentTimeMillis();

                    // Refreshes WavesJFrame.oneShot; if it fails the loop ends, and because no
                    // stop was requested, chkCommSet is called afterwards.
                    if (!Comm.getShot())                            //get status
                        break stopacq;
                    firstPass=false;

                    // Positive values get an explicit plus sign; exactly zero is shown as the
                    // fixed text 0.0.
                    WavesJFrame.temperature= Const.round1(Const.toDisplayTemperature(WavesJFrame.oneShot.Temper));
                    if (WavesJFrame.temperature>0)
                        WavesJFrame.wJF.tempMenu.setText("T:+" + WavesJFrame.temperature + WavesJFrame.unitT);
                    else if (WavesJFrame.temperature<0)
                        WavesJFrame.wJF.tempMenu.setText("T:"  + WavesJFrame.temperature + WavesJFrame.unitT);
                    else
                        WavesJFrame.wJF.tempMenu.setText("T:0.0" + WavesJFrame.unitT);

                    if (WavesJFrame.oneShot.FlagGps) {
                        // Shows fixed slices: latitude characters 0 to 6 plus index 10, and
                        // longitude up to index 7 (a leading '0' is dropped) plus index 11, so
                        // latitude must have at least 11 characters and longitude at least 12.
                        if (WavesJFrame.oneShot.GpsLocked)
                            WavesJFrame.wJF.gpsMenu.setText("GPS: " + WavesJFrame.oneShot.GpsLAT.substring(0,7) + WavesJFrame.oneShot.GpsLAT.charAt(10) + "  " + WavesJFrame.oneShot.GpsLONG.substring(WavesJFrame.oneShot.GpsLONG.charAt(0)=='0' ? 1 : 0 ,8) + WavesJFrame.oneShot.GpsLONG.charAt(11));
                        else
                            WavesJFrame.wJF.gpsMenu.setText("GPS: N/A");
                    }
                    else
                        WavesJFrame.wJF.gpsMenu.setText("GPS: Off");

                    WavesJFrame.wJF.setBattery();

                    // Changes made on the device side are taken over only when no scale event is
                    // pending; each one resets sampleCount and raises tscale_ev so the display is
                    // worked out again.
                    if (!WavesJFrame.tscale_ev) {
                        //Span/RefLev/new Prb set at startup
                        if (WavesJFrame.tscale!=WavesJFrame.oneShot.Span && WavesJFrame.oneShot.ProbePN != 0) {
                            //new Span
                            sampleCount=0;
                            WavesJFrame.tscale=WavesJFrame.oneShot.Span;
                            WavesJFrame.updateTimeScale();
                            WavesJFrame.tscale_ev=true;
                        }

                        if (WavesJFrame.reflev!=WavesJFrame.oneShot.RefLev && WavesJFrame.oneShot.ProbePN != 0) {
                            //new RefLev
                            sampleCount=0;
                            WavesJFrame.reflev=(byte)WavesJFrame.oneShot.RefLev;
                            WavesJFrame.wJF.updateRefLevel();  //set ref level
                            WavesJFrame.tscale_ev=true;
                        }

                        // lastProbePN is not updated here; the setup block at the top of the next
                        // pass does that and sends the new settings.
                        if (lastProbePN!= WavesJFrame.oneShot.ProbePN) {
                            //new Prb
                            sampleCount=0;
                            WavesJFrame.wJF.setProbe(true);

                            // While stopped, tscale_ev stays clear, so the idle branch below only
                            // clears stop_ev and does not call initval for a probe change.
                            if (WavesJFrame.running)
                                WavesJFrame.tscale_ev=true;
                        }

                    }

                }
//****

                //done acquiring
                if (stopRequested)
                    break stopacq;

                //not acquiring if no probe or RF probe
                if (WavesJFrame.oneShot.ProbePN == 0 || WavesJFrame.oneShot.ProbePN == 16647 || WavesJFrame.oneShot.ProbePN == 17207) {
                    // Gray means no probe or one of the two part numbers that are left out; black
                    // means stopped; otherwise the button alternates red and dark red with blink.
                    WavesJFrame.wJF.runToggleButton.setForeground(Color.GRAY);
                }
                else if (!WavesJFrame.running) {
                    WavesJFrame.wJF.runToggleButton.setForeground(Color.BLACK);
                }
                else if (blink!=0)
                    WavesJFrame.wJF.runToggleButton.setForeground(Color.RED);
                else
                    WavesJFrame.wJF.runToggleButton.setForeground(Color.RED.darker());

                //done acquiring
                if (stopRequested)
                    break stopacq;

                // Tests lastProbePN, the probe the device was last set up for, not the live
                // oneShot value.
                if (WavesJFrame.running && (lastProbePN!=0) && (lastProbePN!=16647) && (lastProbePN!=17207)) {
                    //elab data if scale or ref has been changed
                    if (WavesJFrame.tscale_ev)
                        WavesJFrame.wJF.elabData(false);
                    else {
                        //poll STC status
                        if (!Comm.sercom(false,0,0))
                            break stopacq;

                        // Bit 0 of statusFlags clear means a full acquisition is ready: the cycle
                        // is timed, the data is fetched with 7/1, shown in yellow while it loads,
                        // and the next cycle is started at once.
                        if ((Comm.statusFlags&0x01)==0) {
                            lastCycleMillis=System.currentTimeMillis()-cycletime;
                            cycletime=System.currentTimeMillis();
                            //read data from current Host/STC
                            if (!Comm.sercom(true,7,1))
                                break stopacq;   	                            //START transfer STC -> Host

                            if (!WavesJFrame.tscale_ev)
                                WavesJFrame.wJF.runToggleButton.setForeground(Color.YELLOW.brighter().brighter());

                            WavesJFrame.wJF.loadData(false);

                            sampleCount=0;

                            //clear STC
                            if (WavesJFrame.running)
                                if (!Comm.sercom(true,0,(triggermode<<1) + 1))   //START next acquisition cycle
                                    break stopacq;
                        }
                        else if (WavesJFrame.triggermode==0 && (Comm.statusFlags&4)==4 && !WavesJFrame.rfview && !WavesJFrame.rfprobe) {
                            //flow sampling
                            if (!Comm.sercom(true,7,2))
                                break stopacq;   	                            //START transfer STC -> Host

                            // Flow sampling is used only in free-run mode (triggermode 0) with
                            // status bit 2 set and rfview and rfprobe both off; the block is
                            // fetched with 7/2 and flushed with 7/4 before loadData(true), and
                            // each block raises sampleCount.
                            if (!Comm.sercom(true,7,4))   //Flush STC
                                break stopacq;

                            WavesJFrame.wJF.loadData(true);
                            sampleCount++;
                        }

                    }

                }
                else {
                    //start event
                    if (WavesJFrame.tscale_ev) {
                        // A pending scale event while idle calls initval and elabData again,
                        // unless stop_ev marks it as coming from a stop, in which case both flags
                        // are just cleared.
                        if (!WavesJFrame.stop_ev) {
                            WavesJFrame.wJF.initval();
                            WavesJFrame.tscale_ev=false;
                            WavesJFrame.wJF.elabData(false);
                        }
                        else {
                            WavesJFrame.stop_ev=false;
                            WavesJFrame.tscale_ev=false;
                        }
                    }
                    else
                        WavesJFrame.stop_ev=false;

                    //pause thread if it is not running
                    Const.sleep(50);
                }

            } while (!Acqu.stopRequested);

        }
        else {
            //test mode
            while (!Acqu.stopRequested) {

                // Test mode detects a probe change by ProbeSN and stores it in lastProbePN; on a
                // change the UI takes over the probe's span and level, otherwise the UI values are
                // written back into oneShot.
                if (lastProbePN != WavesJFrame.oneShot.ProbeSN) {
                    WavesJFrame.tscale=WavesJFrame.oneShot.Span; //default span
                    WavesJFrame.reflev=(byte)WavesJFrame.oneShot.RefLev;  //ref level
                    WavesJFrame.wJF.setProbe(true);   //set probe type and elab
                    lastProbePN = WavesJFrame.oneShot.ProbeSN;
                }
                else {
                    WavesJFrame.oneShot.Span=WavesJFrame.tscale;
                    WavesJFrame.oneShot.RefLev=WavesJFrame.reflev;

                    // FlagFilter is false only when span bit 2 is clear and span is not 1: span 2
                    // gives false, span 5 or 1 gives true.
                    if ((WavesJFrame.tscale &4)==0 && WavesJFrame.tscale!=1)
                        WavesJFrame.oneShot.FlagFilter=false;
                    else
                        WavesJFrame.oneShot.FlagFilter=true;

                }

                if (WavesJFrame.running) {
                    // The low two span bits set the pacing: value 2 waits up to 9×100 ms, bit 0
                    // set runs up to 64 background loads 100 ms apart, and any other value waits
                    // up to 4×100 ms; each wait ends early on a stop, when not running, or on a
                    // pending scale event.
                    if ((WavesJFrame.tscale &3)==2 ) {
                        WavesJFrame.wJF.runToggleButton.setForeground(Color.RED.darker());
                        for (x=0;x<9;x++) {
                            Const.sleep(100);
                            if (!WavesJFrame.running || Acqu.stopRequested)
                                break;
                            if (WavesJFrame.tscale_ev)
                                break;
                        }
                    }
                    else if ((WavesJFrame.tscale &1)==1) {
                        for (x=0;x<64;x++) {
                            sampleCount=x;

                            if (!WavesJFrame.running || Acqu.stopRequested)
                                break;
                            if (WavesJFrame.tscale_ev)
                                break;
                            WavesJFrame.wJF.loadData(true); //background acquisition
                            if (!WavesJFrame.running || Acqu.stopRequested)
                                break;
                            if (WavesJFrame.tscale_ev)
                                break;

                            // Bright red for steps 10–19, 30–39 and 50–59 gives three slow flashes
                            // over the 64 steps.
                            if ( (x>=10 && x<=19) || (x>=30 && x<=39) || (x>=50 && x<=59))
                                WavesJFrame.wJF.runToggleButton.setForeground(Color.RED);
                            else
                                WavesJFrame.wJF.runToggleButton.setForeground(Color.RED.darker());

                            Const.sleep(100);

                            if (!WavesJFrame.running || Acqu.stopRequested)
                                break;
                            if (WavesJFrame.tscale_ev)
                                break;
                            // Leaves the loop if the span changes to one without bit 0 while it
                            // runs.
                            if ( (WavesJFrame.tscale &1)!=1)
                                break;
                        }
                    }
                    else {
                        WavesJFrame.wJF.runToggleButton.setForeground(Color.RED.darker());
                        for (x=0;x<4;x++) {
                            Const.sleep(100);
                            if (!WavesJFrame.running || Acqu.stopRequested)
                                break;
                            if (WavesJFrame.tscale_ev)
                                break;
                        }
                    }

                }
                else {
                    WavesJFrame.wJF.runToggleButton.setForeground(Color.BLACK);
                    Const.sleep(100);
                }


                // Yellow marks the full load that follows, and is shown only when no stop or scale
                // event is pending.
                if (WavesJFrame.running && !Acqu.stopRequested && ! WavesJFrame.tscale_ev)
                    WavesJFrame.wJF.runToggleButton.setForeground(Color.YELLOW.brighter().brighter());

                if (WavesJFrame.running) {
                    WavesJFrame.wJF.loadData(false);
                }
                else {
                    if (WavesJFrame.tscale_ev && ! WavesJFrame.stop_ev)
                        WavesJFrame.wJF.initval();
                    else if (WavesJFrame.tscale_ev &&  WavesJFrame.stop_ev)
                        WavesJFrame.stop_ev=false;
                }

                WavesJFrame.temperature=  Const.round1(Const.toDisplayTemperature(WavesJFrame.oneShot.Temper));

                //emulate temperature
                if (WavesJFrame.temperature>0)
                    WavesJFrame.wJF.tempMenu.setText("T:+" + WavesJFrame.temperature + WavesJFrame.unitT);
                else if (WavesJFrame.temperature<0)
                    WavesJFrame.wJF.tempMenu.setText("T:"  + WavesJFrame.temperature + WavesJFrame.unitT);
                else
                    WavesJFrame.wJF.tempMenu.setText("T:0.0" + WavesJFrame.unitT);

                //emulate GPS
                if (WavesJFrame.oneShot.FlagGps) {
                    // Unlike real mode, coordinates are formatted by Const.formatGpsCoord and not
                    // by fixed string slices.
                    if (WavesJFrame.oneShot.GpsLocked)
                        WavesJFrame.wJF.gpsMenu.setText("GPS: " + Const.formatGpsCoord(WavesJFrame.oneShot.GpsLAT) + " " + Const.formatGpsCoord(WavesJFrame.oneShot.GpsLONG));
                    else
                        WavesJFrame.wJF.gpsMenu.setText("GPS: N/A");
                }
                else
                    WavesJFrame.wJF.gpsMenu.setText("GPS: Off");


                WavesJFrame.wJF.setBattery();

                WavesJFrame.wJF.runToggleButton.setForeground(Color.RED.darker());
                // Cleared at the end of each pass, so a scale event lasts at most one test-mode
                // pass.
                WavesJFrame.tscale_ev=false;

                if (Acqu.stopRequested)
                    break;
            }
        }

        acquiring = false;

        // Reached without a stop request only after a Comm failure in real mode, since the test
        // loop exits only on stopRequested.
        if (!Acqu.stopRequested) {
            WavesJFrame.wJF.chkCommSet();
        }
    }

    /**
     * Only raises the flag; the thread ends at its next check, which can come after a Comm call or
     * a sleep in progress.
     */
    public void setstop() {
        stopRequested = true;
    }

} // class Acqu
