package qualavo.util;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A ProgressMonitor whose progress and note can be set together.
 */
public class ProgressMonitor1 extends ProgressMonitor {

	public ProgressMonitor1(Component parent, Object message, String note, int min, int max) {
		super(parent, message, note, min, max);
	}

	public void setProgress(int nv, String note) {
		setNote(note);
		setProgress(nv);
	}
}
