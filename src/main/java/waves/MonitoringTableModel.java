/*
 * Builds a Swing table model for one stored monitoring record, picked from WavesJFrame.monitDat by
 * the 1-based value of monitSpinner. The constructor sets the column layout from idx, adds unit
 * labels to the headings, fills the static data array row by row with converted values and
 * timestamps, and records each column's minimum and maximum in static fields. The getters only
 * serve the arrays built there. The global temperature unit is switched to the record's own unit
 * while the table is built, then put back.
 */
package waves;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.table.AbstractTableModel;

public class MonitoringTableModel extends AbstractTableModel {
    private int columnCount;
    private int rowCount;
    /**
     * Static and shared by all instances, so each new model overwrites them; the Avg extremes stay
     * -1 when no row has a non-negative average.
     */
    public static float maxIso,maxAvg,maxX,maxY,maxZ,maxT,maxIdx,minIso,minAvg,minX,minY,minZ,minT,minIdx;
    /**
     * Static, so getValueAt on an older instance returns rows built by the latest one; radar rows
     * still get 8 slots so the extremes code can read columns 5 to 7.
     */
    public static Object[][] data;

    private String[] columnNames = {"Nr", "Time", "X", "Y", "Z", "Iso", "Avg", "Temp"};
    private Class [] columnClasses = {
            Integer.class,
            String.class,
            Float.class,
            Float.class,
            Float.class,
            Float.class,
            Float.class,
            Float.class
    };

    /**
     * idx must not be null: an empty string gives 8 columns, "radar" gives 5 (the X and Y slots
     * become Max and Avg), and any other value adds a ninth column titled with idx.
     */
    MonitoringTableModel(String idx) {
        columnCount=8;

        if (!idx.equals("")) { //special probes with forth axis
            if (idx.equals("radar")) {
                columnCount=5;
                columnNames = new  String[] {"Nr", "Time", "Max", "Avg", "Temp"};
                columnClasses = new Class[] {
                        Integer.class,
                        String.class,
                        Float.class,
                        Float.class,
                        Float.class,
                };
            }
            else {
                columnCount=9;

                columnNames = new  String[] {"Nr", "Time", "X", "Y", "Z", "Iso", "Avg", "Temp",idx};
                columnClasses = new Class[] {
                        Integer.class,
                        String.class,
                        Float.class,
                        Float.class,
                        Float.class,
                        Float.class,
                        Float.class,
                        Float.class,
                        Float.class
                };
            }
        }

        // The field unit comes from the selected record's probe part number and is added to each
        // field column heading.
        WavesJFrame.unitEMon=Const.monitUnitLabel(WavesJFrame.monitDat[(Integer)WavesJFrame.monitSpinner.getValue()-1].pN);
        columnNames[2] += " (" + WavesJFrame.unitEMon + ")";
        columnNames[3] += " (" + WavesJFrame.unitEMon + ")";

        // Radar has only two field columns; its index 4 is temperature, which is labelled below.
        if (!idx.equals("radar")) {
            columnNames[4] += " (" + WavesJFrame.unitEMon + ")";
            columnNames[5] += " (" + WavesJFrame.unitEMon + ")";
            columnNames[6] += " (" + WavesJFrame.unitEMon + ")";
        }

        // The record's unit comes from bit 15 of keybStop (set means Fahrenheit); old4T keeps the
        // caller's setting so it can be restored after the loop.
        byte old4T= WavesJFrame.unit4T;

        if ((WavesJFrame.monitDat[(Integer)WavesJFrame.monitSpinner.getValue()-1].keybStop & 0x8000)!=0) {
            WavesJFrame.unit4T=1;  //fahrenheit
            WavesJFrame.unitT="\u00B0F";
        }
        else {
            WavesJFrame.unit4T=0; //celsius
            WavesJFrame.unitT="\u00B0C";
        }

        if (idx.equals("radar"))
            columnNames[4] += " (" + WavesJFrame.unitT + ")";
        else
            columnNames[7] += " (" + WavesJFrame.unitT + ")";

        // One row per stored sample; if nSample is 0 the table is empty and the static extremes
        // keep their earlier values.
        rowCount = WavesJFrame.monitDat[(Integer)WavesJFrame.monitSpinner.getValue()-1].nSample;

        if (idx.equals("radar"))
            data = new Object[rowCount][8];
        else
            data = new Object[rowCount][columnCount];

        Date acqdate = new Date();
        // Moves the stored time back by the default zone's offset at that moment, for example
        // 3600000 ms in a UTC+1 zone, so formatting in the local zone shows the UTC clock time.
        acqdate.setTime(WavesJFrame.monitDat[(Integer)WavesJFrame.monitSpinner.getValue()-1].acquDate.getTime() - TimeZone.getDefault().getOffset(WavesJFrame.monitDat[(Integer)WavesJFrame.monitSpinner.getValue()-1].acquDate.getTime()) );

        for (int x = 0; x < rowCount; x++) {
            data[x][0] = x + 1;

            // Date and time separators are rewritten to '/' and ':'; each later row then moves
            // forward by tSample×1000 ms, for example 60000 ms when tSample is 60.
            data[x][1] = WavesJFrame.df.format(acqdate).replace('-', '/') + ", " + WavesJFrame.tf.format(acqdate).replace('.', ':');

            //advance by the sampling interval
            acqdate.setTime(acqdate.getTime() + WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].tSample * 1000);

            data[x][2] = (float)Const.convertMonValue(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].x[x],WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].pN);
            data[x][3] = (float)Const.convertMonValue(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].y[x],WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].pN);

            if (!idx.equals("radar")) {
              data[x][4] = (float)Const.convertMonValue(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].z[x],WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].pN);
                data[x][5] = (float)Const.convertMonValue(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].iso[x],WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].pN);
                // A negative rms means there is no average for that row; it is stored as -1.0 and
                // left out of the Avg extremes.
                if (WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].rms[x]>=0)
                    data[x][6] = (float)Const.convertMonValue(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].rms[x],WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].pN);
                else
                    data[x][6]=-1.0F;

                data[x][7] = Const.toDisplayTemperature(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].t[x]);

                // The extra quantity is only rounded by round2, not converted to a unit.
                if (!idx.equals(""))
                    data[x][8] = Const.round2(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].idx[x]);

            } else {
                data[x][4] = Const.toDisplayTemperature(WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].t[x]);

                // Radar rows copy Max, Avg and Temp into slots 5 to 7 so the shared extremes code
                // can index them; columnCount 5 keeps these slots out of view.
                data[x][5] = data[x][2];
                data[x][6] = data[x][3];
                data[x][7] = data[x][4];
            }

            // The first row sets every extreme; later rows only widen them.
            if (x==0) {

                maxX=(Float)data[0][2];
                minX=(Float)data[0][2];
                maxY=(Float)data[0][3];
                minY=(Float)data[0][3];
                maxZ=(Float)data[0][4];
                minZ=(Float)data[0][4];
                maxIso=(Float)data[0][5];
                minIso=(Float)data[0][5];

                if ((Float)data[0][6]>=0)
                    maxAvg=(Float)data[0][6];
                else
                    maxAvg=-1;

                if ((Float)data[0][6]>=0)
                    minAvg=(Float)data[0][6];
                else
                    minAvg=-1;

                maxT=(Float)data[0][7];
                minT=(Float)data[0][7];

                if (!idx.equals("") && !idx.equals("radar"))  {
                    maxIdx = (Float) data[0][8];
                    minIdx = (Float) data[0][8];
                }

            }
            else {

                if ((Float)data[x][2]>maxX)
                    maxX=(Float)data[x][2];
                if ((Float)data[x][2]<minX)
                    minX=(Float)data[x][2];
                if ((Float)data[x][3]>maxY)
                    maxY=(Float)data[x][3];
                if ((Float)data[x][3]<minY)
                    minY=(Float)data[x][3];
                if ((Float)data[x][4]>maxZ)
                    maxZ=(Float)data[x][4];
                if ((Float)data[x][4]<minZ)
                    minZ=(Float)data[x][4];
                if ((Float)data[x][5]>maxIso)
                    maxIso=(Float)data[x][5];
                if ((Float)data[x][5]<minIso)
                    minIso=(Float)data[x][5];
                // maxAvg starts at -1 when there is no average, so any valid value replaces it.
                if ((Float)data[x][6]>=0 && (Float)data[x][6]>maxAvg)
                    maxAvg=(Float)data[x][6];
                // minAvg below zero means no valid average has been seen yet, so the first
                // non-negative value takes its place.
                if ((Float)data[x][6]>=0 && ((Float)data[x][6]<minAvg || minAvg<0))
                    minAvg=(Float)data[x][6];
                if ((Float)data[x][7]>maxT)
                    maxT=(Float)data[x][7];
                if ((Float)data[x][7]<minT)
                    minT=(Float)data[x][7];
                if (!idx.equals("") && !idx.equals("radar"))  {
                    if ((Float)data[x][8]>maxIdx)
                        maxIdx=(Float)data[x][8];
                    if ((Float)data[x][8]<minIdx)
                        minIdx=(Float)data[x][8];
                }

            }
        }

        // Restores the caller's unit code and the matching label after the table is built.
        WavesJFrame.unit4T=old4T;

        if (old4T==1)
            WavesJFrame.unitT="\u00B0F";
        else
            WavesJFrame.unitT="\u00B0C";
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return data[rowIndex][columnIndex];
    }

    public Class getColumnClass(int columnIndex) {
        return columnClasses[columnIndex];
    }

}
