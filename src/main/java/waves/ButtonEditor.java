package waves;

import java.awt.Component;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the snapshot table's probe and GPS columns: a button showing the cell text, whose
 * click is handled by SnapshotCellActionListener.
 */
public class ButtonEditor extends AbstractCellEditor implements TableCellEditor {
    /**
     * Row of the last clicked cell.
     */
    static int row;
    int rowIndex;
    int column;
    Object probeName = "";
    Component parentComponent;
    Date prodDate = new Date();
    Date testDate = new Date();
    private JButton button = new JButton();

    ButtonEditor() {
        button.addActionListener(new SnapshotCellActionListener(this));
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c) {
        rowIndex = r;
        column = c;
        probeName = value;
        parentComponent = table;
        button.setText(value.toString());
        return button;
    }

    public Object getCellEditorValue() {
        return probeName;
    }

    protected void fireEditingStopped() {
        super.fireEditingStopped();
    }
}
