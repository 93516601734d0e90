/*
 * Dialog showing a download message, a 0 to 100 progress bar and a percentage label that starts at
 * 0%; callers move the bar and the label through the two getters, since the dialog never changes
 * them itself.
 */
package com.beldavel.laucher;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class Loading extends JDialog {
	private JProgressBar progressBar = new JProgressBar(0, 100);
	private JLabel JL_Percentual = new JLabel("0%", SwingConstants.CENTER);

	public Loading(Frame parent, boolean modal) {
		super(parent, "Atualizando", modal);
		add(new JLabel("Baixando a nova versão...", SwingConstants.CENTER), BorderLayout.NORTH);
		add(progressBar, BorderLayout.CENTER);
		add(JL_Percentual, BorderLayout.SOUTH);
		setSize(320, 110);
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JLabel getJL_Percentual() {
		return JL_Percentual;
	}
}
