/*
 * Handles a click on a button cell of the snapshot table by reading the clicked row and column
 * from the ButtonEditor. Column 14 fills the probe labels on WavesJFrame from that row's entry in
 * WavesJFrame.snapShot and shows probeShowDialog. Column 15 fills the GPS labels and shows
 * gpsShowDialog. Any other column only ends the edit and records the row.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

final class SnapshotCellActionListener implements ActionListener {

  private ButtonEditor editor;
  
  SnapshotCellActionListener( ButtonEditor e ) {
    editor = e;
  }
  
	public final void actionPerformed( ActionEvent evt ) {
	  // Editing is ended before any dialog opens, so the table is no longer in edit mode while the
	  // modal content is shown.
	  editor.fireEditingStopped();

    // Publishes the clicked row in the static ButtonEditor.row, shared by every editor instance.
    ButtonEditor.row = editor.rowIndex;
		
		if ( editor.column == 14 ) {		  
		  // Both dates are reused Date objects; each is set to the stored instant minus the
		  // default time zone's offset at that instant.
		  editor.prodDate.setTime(WavesJFrame.snapShot[editor.rowIndex].ProbeProdDate.getTime() -
                              TimeZone.getDefault().getOffset(
                              WavesJFrame.snapShot[editor.rowIndex].ProbeProdDate.getTime()));

		  editor.testDate.setTime(WavesJFrame.snapShot[editor.rowIndex].ProbeTestDate.getTime() -
                              TimeZone.getDefault().getOffset(
                              WavesJFrame.snapShot[editor.rowIndex].ProbeTestDate.getTime()));
      
      WavesJFrame.pnProbeLabel.setText(editor.probeName.toString());
      
      // Built from ProbeSN bit fields: bits 12 to 15 plus 10, a letter from 65 plus bits 8 to 11,
      // then the low byte plus one through Const.padToThree; for 0x1203 that gives "A11-C"
      // followed by the padded "4".
      WavesJFrame.snProbeLabel.setText("A"+(10+((WavesJFrame.snapShot[editor.rowIndex].ProbeSN >> 12)&0xf))+"-"+
                                       (char)(65+((WavesJFrame.snapShot[editor.rowIndex].ProbeSN >> 8)&0xf))+
                                       Const.padToThree(Integer.toString(
                                       1+(WavesJFrame.snapShot[editor.rowIndex].ProbeSN&0xff))));

      WavesJFrame.prdDateProbeLabel.setText(WavesJFrame.df.format(editor.prodDate).replace('-','/'));
      WavesJFrame.calDateProbeLabel.setText(WavesJFrame.df.format(editor.testDate).replace('-','/'));
      
			// The name "ER8597" is looked up under the code "01J" for type and frequency range;
			// every other name is looked up as shown.
			if ( editor.probeName.toString().equals("ER8597") ) {
        WavesJFrame.typProbeLabel.setText(Const.probeType("01J"));
        WavesJFrame.frqProbeLabel.setText(Const.frequencyRange("01J"));
			} else {
        WavesJFrame.typProbeLabel.setText(Const.probeType(editor.probeName.toString()));
        WavesJFrame.frqProbeLabel.setText(Const.frequencyRange(editor.probeName.toString()));
			}
      
      // Titles number rows from one, so row index 0 becomes "Snapshot 1".
      WavesJFrame.probeShowDialog.setTitle("Snapshot "+(editor.rowIndex+1));
      WavesJFrame.probeShowDialog.pack();
      WavesJFrame.probeShowDialog.setLocationRelativeTo(editor.parentComponent);
      WavesJFrame.probeShowDialog.setVisible(true);
    } else if ( editor.column == 15 ) {
      // Replaces editor.prodDate with the returned object, so later column 14 clicks call setTime
      // on that object; the third argument is the RTC counter time minus GpsDate in milliseconds.
      editor.prodDate = Const.parseGpsDateTime(WavesJFrame.snapShot[editor.rowIndex].GpsDATE,WavesJFrame.snapShot[editor.rowIndex].GpsTIME,
              (WavesJFrame.snapShot[editor.rowIndex].RTC_Counter.getTime() -
              WavesJFrame.snapShot[editor.rowIndex].GpsDate.getTime()));
			
			WavesJFrame.latLabel.setText(Const.formatGpsCoord(WavesJFrame.snapShot[editor.rowIndex].GpsLAT));
			WavesJFrame.longLabel.setText(Const.formatGpsCoord(WavesJFrame.snapShot[editor.rowIndex].GpsLONG));
			// Date and time are labelled UTC and, unlike column 14, are not shifted by the local
			// offset here.
			WavesJFrame.dateLabel.setText(WavesJFrame.df.format(editor.prodDate).replace('-','/')+" UTC");
			WavesJFrame.timeLabel.setText(WavesJFrame.tf.format(editor.prodDate).replace('.',':')+" UTC");
			
			WavesJFrame.gpsShowDialog.setTitle("Snapshot "+(editor.rowIndex+1)+" GPS");
			WavesJFrame.gpsShowDialog.pack();
			WavesJFrame.gpsShowDialog.setLocationRelativeTo(editor.parentComponent);
			WavesJFrame.gpsShowDialog.setVisible(true);
    }		
	}
}
