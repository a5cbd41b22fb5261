package unnamed;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

/** The progress dialog that scaling and uploading share: a status text and a Cancel button. */
public final class ProgressDialog extends JDialog {

  /**
   * Four rows of 32 columns set the dialog's size through pack.
   */
  public final JTextArea text = new JTextArea(4, 32);

  public final JButton cancel = new JButton(Messages.get("mess.cancel"));

  public ProgressDialog(Window owner, ActionListener onCancel) {
    // not modal: the work goes on behind it
    super(owner);
    text.setEditable(false);
    // Runs on the event thread, whichever thread the work is on.
    cancel.addActionListener(onCancel);
    add(text, BorderLayout.CENTER);
    add(cancel, BorderLayout.SOUTH);
    pack();
    // Centred on the owner, or on the screen when the owner is null.
    setLocationRelativeTo(owner);
  }

}
