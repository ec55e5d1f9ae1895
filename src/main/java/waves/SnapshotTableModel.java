/*
 * Builds a fixed 16-column, read-mostly table model from WavesJFrame.snapShot, computing every
 * cell once in the constructor and serving it from the cells array afterwards. While building, it
 * swaps the global temperature unit to the one stored with the first snapshot and then puts the
 * user's unit back. isCellEditable opens only the Probe and Gps columns, which
 * SnapshotCellActionListener handles.
 */
package waves;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.table.AbstractTableModel;

public class SnapshotTableModel extends AbstractTableModel {
/*
  fields
*/
  private int rowCount;
  /**
   * One row per snapshot, 16 entries per row, in the order of columnNames.
   */
  private Object[][] cells;
  
  /**
   * Per-row scratch values written inside the constructor loop only.
   */
  private float indexValue;
  private boolean probeValid,dcProbe;
  
  /**
   * Must line up with the values put in cells: Nr holds an Integer from i + 1, Time, Span, Level,
   * Filter, Probe and Gps hold strings.
   */
  private Class[] columnClasses = { Integer.class,String.class,Float.class,
                                    Float.class,Float.class,Float.class,
                                    Float.class,Float.class,Float.class,
                                    Float.class,String.class,String.class,
                                    Float.class,String.class,String.class,
                                    String.class };
  private String[] columnNames = new String[16];

  /* constructor */
  
  SnapshotTableModel() {
    super();
    
    // Row count is fixed here; later changes to snapShot are not reflected.
    rowCount = WavesJFrame.snapShot.length;
    
    cells = new Object[rowCount][16];
    
    // temporarily use the temperature unit stored with the snapshots
    byte unit4T = WavesJFrame.unit4T;
    
    // Reads snapShot[0], so an empty snapshot array throws here; the first entry's tempCF decides
    // the unit for every row.
    if ( WavesJFrame.snapShot[0].tempCF != 0 ) {
      WavesJFrame.unit4T=1;
      WavesJFrame.unitT = "\u00b0F";
    } else {
      WavesJFrame.unit4T=0;
      WavesJFrame.unitT = "\u00b0C";
    }
    
    columnNames[0]  = "Nr";
    columnNames[1]  = "Time";
    columnNames[2]  = "X";
    columnNames[3]  = "Y";
    columnNames[4]  = "Z";
    columnNames[5]  = "Iso";
    columnNames[6]  = "Max";
    columnNames[7]  = "Avg";
    columnNames[8]  = "Spt";
    columnNames[9]  = "Index";
    columnNames[10] = "Span";
    columnNames[11] = "Level";
    // Built while the unit fields hold the snapshots' setting, so the header matches the values in
    // column 12.
    columnNames[12] = "T(" + WavesJFrame.unitT + ")";
    columnNames[13] = "Filter";
    columnNames[14] = "Probe";
    columnNames[15] = "Gps";
    
    Date date = new Date();
    
    for ( int i=0; i<rowCount; i++ ) {
      // One Date is reused for every row, shifted back by the default zone's offset at the RTC
      // instant before formatting.
      date.setTime(WavesJFrame.snapShot[i].RTC_Counter.getTime() -
      TimeZone.getDefault().getOffset(
      WavesJFrame.snapShot[i].RTC_Counter.getTime()));
      
      // A probe is valid when bit 15 of ProbePN is clear, and DC when the top four bits equal 4.
      probeValid = ( (WavesJFrame.snapShot[i].ProbePN & 0x8000) != 0x8000 );      
      dcProbe = ( (WavesJFrame.snapShot[i].ProbePN & 0xf000) == 0x4000 );
      
      // -1 marks "no index" and is also used for Avg and Index cells that have no value.
      indexValue = -1.0f;
      
      if ( probeValid && !dcProbe ) {
        if ( WavesJFrame.snapShot[i].Index < 2 ) {
          // Rounded to two decimals: Wp10 1.234 gives 123.9, truncated to 123, shown as 1.23;
          // Index 0 or 1 (or negative) uses Wp10, 2 or 3 uses Ib50, 4 and above leave -1.
          indexValue = (int)(100f * WavesJFrame.snapShot[i].Wp10 + 0.5f) / 100f;
        } else if ( WavesJFrame.snapShot[i].Index < 4 ) {
          indexValue = (int)(100f * WavesJFrame.snapShot[i].Ib50 + 0.5f) / 100f;
        }
      }
      
      cells[i][0] = i + 1;
      
      cells[i][1] = WavesJFrame.df.format(date).replace('-','/') + ", " + 
                    WavesJFrame.tf.format(date).replace('.',':');
      
      cells[i][2] = WavesJFrame.snapShot[i].Ex;
      cells[i][3] = WavesJFrame.snapShot[i].Ey;
      cells[i][4] = WavesJFrame.snapShot[i].Ez;
      
      // Isotropic value is the vector length of the three components: Ex 3, Ey 4, Ez 0 gives 5.
      cells[i][5] = (float)Math.sqrt(WavesJFrame.snapShot[i].Ex *
                              WavesJFrame.snapShot[i].Ex +
                              WavesJFrame.snapShot[i].Ey *
                              WavesJFrame.snapShot[i].Ey +
                              WavesJFrame.snapShot[i].Ez *
                              WavesJFrame.snapShot[i].Ez);
      
      cells[i][6] = WavesJFrame.snapShot[i].Emax;
      
      if ( WavesJFrame.snapShot[i].AvgGood != 0 ) {
        cells[i][7] = WavesJFrame.snapShot[i].Eavg;
      } else {
        cells[i][7] = -1.0f;
      }
      
      cells[i][8] = WavesJFrame.snapShot[i].Espt;
      
      if ( probeValid && !dcProbe ) {
        cells[i][9] = indexValue;
      } else {
        cells[i][9] = -1.0f;
      }
      
      if ( probeValid ) {
        // Only the low two bits of Span count: 0 is 400kHz, 2 is 20kHz, 1 or 3 is 1kHz.
        cells[i][10] = ((WavesJFrame.snapShot[i].Span&3) == 0 ? "400kHz"
                                                              :
                        ((WavesJFrame.snapShot[i].Span&3) == 2 ? "20kHz" : "1kHz"));
      } else {
        cells[i][10] = "n/a";
      }
      
      if ( probeValid && !dcProbe ) {
        // RefLev 0, 1 and 2 have their own labels; any other value shows "loc".
        if ( WavesJFrame.snapShot[i].RefLev == 0 ) {
          cells[i][11] = "inf";
        } else if ( WavesJFrame.snapShot[i].RefLev == 1 ) {
          cells[i][11] = "pop";
        } else if ( WavesJFrame.snapShot[i].RefLev == 2 ) {
          cells[i][11] = "sup";
        } else {
          cells[i][11] = "loc";
        }
      } else {
        cells[i][11] = "n/a";
      }
      
      // Must stay before the restore below so it is computed while the unit fields hold the
      // snapshots' setting.
      cells[i][12] = Const.round1(
                             Const.toDisplayTemperature(
                             WavesJFrame.snapShot[i].Temper));
      
      if ( dcProbe ) {
        // Labels are padded to four characters; the on text depends on whether the probe is DC.
        cells[i][13] = (WavesJFrame.snapShot[i].FlagFilter ? "DC  " : "Off ");
      } else {
        cells[i][13] = (WavesJFrame.snapShot[i].FlagFilter ? "50Hz" : "Off ");
      }
      
      // ProbePN 0x8019 has bit 15 set, so its row counts as invalid above yet still shows the name
      // "ER8597".
      if ( WavesJFrame.snapShot[i].ProbePN == 0x8019 ) {
        cells[i][14] = "ER8597";
      } else {
        cells[i][14] = Const.probeName(WavesJFrame.snapShot[i].ProbePN);
      }
      
      // Only "Lock" makes the Gps cell editable in isCellEditable.
      cells[i][15] = (WavesJFrame.snapShot[i].FlagGps ? (WavesJFrame.snapShot[i].GpsLocked ? "Lock" : "Unlock") : "Off");
    }
    
    // restore the temperature unit selected before
    WavesJFrame.unit4T = unit4T;
    
    // Any saved value other than 1 restores the Celsius label.
    if ( unit4T == 1 ) {
      WavesJFrame.unitT = "\u00b0F";
    } else {
      WavesJFrame.unitT = "\u00b0C";
    }    
	}
  
/*
  methods
*/
	
	public int getRowCount() {
		return rowCount;
	}
	
	public int getColumnCount() {
		// Column count is fixed at 16, matching the lengths of cells rows, columnClasses and
		// columnNames.
		return 16;
	}
	
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}
	
  public Object getValueAt(int rowIndex,int columnIndex) {
    return cells[rowIndex][columnIndex];
  }
	
  /**
   * The Probe column opens unless the name is "Unknown" and the Gps column only when it reads
   * "Lock"; these match the two columns SnapshotCellActionListener handles.
   */
  public boolean isCellEditable(int rowIndex,int columnIndex) {
    if ( columnIndex == 14 ) {
      if ( !cells[rowIndex][14].toString().equals("Unknown") ) {
        return true;
      } else {
        return false;
      }
    } else if ( columnIndex == 15 ) {
      if ( cells[rowIndex][15].toString().equals("Lock") ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
  
	public Class getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}
}
