/*
 * Interactive solver for a pursuit problem: a starts at (aStartX, aStartY) and moves straight at
 * speed aSpeed, while b starts at (bStartX, bStartY) with a constant velocity. The window finds
 * when and where a can meet b. Each of the seven text fields writes one double on every edit and
 * then calls recalc. recalc solves for t and the meeting point, then calls draw to repaint the
 * canvas. Unset fields stay 0.0, and strictfp with StrictMath keeps the arithmetic identical on
 * every platform.
 */
package com.braveno.airships;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public strictfp class InsectTest extends JFrame {
	public static void main(String[] args) {
		InsectTest it = new InsectTest();
		it.setVisible(true);
	}
	
	Canvas c;
	/**
	 * Inputs are in canvas pixels and pixels per time unit. t, interceptX and interceptY are
	 * written by recalc and read by draw; t may be NaN, infinite or negative when no meeting
	 * exists.
	 */
	double aStartX, aStartY, aSpeed, bStartX, bStartY, bVelocityX, bVelocityY, t, interceptX, interceptY;
	
	public InsectTest() { 
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		c = new Canvas();
		add(c, BorderLayout.CENTER);
		JPanel jp = new JPanel(new GridLayout(7, 2, 5, 5));
		add(jp, BorderLayout.EAST);
		jp.add(new JLabel("aStartX"));
		final JTextField aStartXF = new JTextField();
		jp.add(aStartXF);
		// Every edit, including deletions, reparses the whole field; the same listener pattern
		// repeats for each input below.
		aStartXF.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent de) { upd(); }
			@Override public void removeUpdate(DocumentEvent de) { upd(); }
			@Override public void changedUpdate(DocumentEvent de) { upd(); }
			
			private void upd() {
				try {
					// Empty or partial text such as "-" fails to parse, so the field turns yellow
					// and the previous aStartX stays in use. Because recalc runs inside the try,
					// an exception from recalc or draw also turns the field yellow.
					aStartX = Double.parseDouble(aStartXF.getText());
					aStartXF.setBackground(Color.WHITE);
					recalc();
				} catch (Exception e) {
					e.printStackTrace();
					aStartXF.setBackground(Color.YELLOW);
				}
			}
		});
		jp.add(new JLabel("aStartY"));
		final JTextField aStartYF = new JTextField();
		jp.add(aStartYF);
		aStartYF.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent de) { upd(); }
			@Override public void removeUpdate(DocumentEvent de) { upd(); }
			@Override public void changedUpdate(DocumentEvent de) { upd(); }
			
			private void upd() {
				try {
					aStartY = Double.parseDouble(aStartYF.getText());
					aStartYF.setBackground(Color.WHITE);
					recalc();
				} catch (Exception e) {
					aStartYF.setBackground(Color.YELLOW);
				}
			}
		});
		jp.add(new JLabel("aSpeed"));
		final JTextField aSpeedF = new JTextField();
		jp.add(aSpeedF);
		aSpeedF.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent de) { upd(); }
			@Override public void removeUpdate(DocumentEvent de) { upd(); }
			@Override public void changedUpdate(DocumentEvent de) { upd(); }
			
			private void upd() {
				try {
					aSpeed = Double.parseDouble(aSpeedF.getText());
					aSpeedF.setBackground(Color.WHITE);
					recalc();
				} catch (Exception e) {
					aSpeedF.setBackground(Color.YELLOW);
				}
			}
		});
		jp.add(new JLabel("bStartX"));
		final JTextField bStartXF = new JTextField();
		jp.add(bStartXF);
		bStartXF.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent de) { upd(); }
			@Override public void removeUpdate(DocumentEvent de) { upd(); }
			@Override public void changedUpdate(DocumentEvent de) { upd(); }
			
			private void upd() {
				try {
					bStartX = Double.parseDouble(bStartXF.getText());
					bStartXF.setBackground(Color.WHITE);
					recalc();
				} catch (Exception e) {
					bStartXF.setBackground(Color.YELLOW);
				}
			}
		});
		jp.add(new JLabel("bStartY"));
		final JTextField bStartYF = new JTextField();
		jp.add(bStartYF);
		bStartYF.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent de) { upd(); }
			@Override public void removeUpdate(DocumentEvent de) { upd(); }
			@Override public void changedUpdate(DocumentEvent de) { upd(); }
			
			private void upd() {
				try {
					bStartY = Double.parseDouble(bStartYF.getText());
					bStartYF.setBackground(Color.WHITE);
					recalc();
				} catch (Exception e) {
					bStartYF.setBackground(Color.YELLOW);
				}
			}
		});
		jp.add(new JLabel("bVelocityX"));
		final JTextField bVelocityXF = new JTextField();
		jp.add(bVelocityXF);
		bVelocityXF.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent de) { upd(); }
			@Override public void removeUpdate(DocumentEvent de) { upd(); }
			@Override public void changedUpdate(DocumentEvent de) { upd(); }
			
			private void upd() {
				try {
					bVelocityX = Double.parseDouble(bVelocityXF.getText());
					bVelocityXF.setBackground(Color.WHITE);
					recalc();
				} catch (Exception e) {
					bVelocityXF.setBackground(Color.YELLOW);
				}
			}
		});
		jp.add(new JLabel("bVelocityY"));
		final JTextField bVelocityYF = new JTextField();
		jp.add(bVelocityYF);
		bVelocityYF.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent de) { upd(); }
			@Override public void removeUpdate(DocumentEvent de) { upd(); }
			@Override public void changedUpdate(DocumentEvent de) { upd(); }
			
			private void upd() {
				try {
					bVelocityY = Double.parseDouble(bVelocityYF.getText());
					bVelocityYF.setBackground(Color.WHITE);
					recalc();
				} catch (Exception e) {
					bVelocityYF.setBackground(Color.YELLOW);
				}
			}
		});
		pack();
		// Called after pack, so the window ends up 800 by 600 whatever the packed size was.
		setSize(800, 600);
	}
	
	/**
	 * Solves |b0 + vb·t − a0| = aSpeed·t for t, stores b's position at that time and repaints;
	 * (dx, dy) is the offset from a to b.
	 */
	public void recalc() {
		double dx = bStartX - aStartX;
		double dy = bStartY - aStartY;
		// With equal speeds the quadratic's leading coefficient is zero, so the root formula below
		// would divide by zero. a and b then travel equal distances, forming an isosceles triangle
		// with base |d| that is solved with trigonometry.
		if (bVelocityX * bVelocityX + bVelocityY * bVelocityY == aSpeed * aSpeed) {
			// This is the angle between b's heading and the direction from b back to a. A
			// non-positive cosine means b is heading away or sideways, so t becomes NaN and draw
			// skips the stale intercept.
			double angle = StrictMath.atan2(bVelocityY, bVelocityX) - StrictMath.atan2(-dy, -dx);
			if (StrictMath.cos(angle) <= 0) {
				t = Double.NaN;
			} else {
				// Half the base over the cosine gives the equal side, which is the distance b
				// travels. For example |d| = 10 and cos = 0.6 give 8.33, so t ≈ 8.33 when |vb| =
				// 1.
				double hyp = StrictMath.sqrt(dx * dx + dy * dy) / 2 / StrictMath.cos(angle);
				t = hyp / StrictMath.sqrt(bVelocityX * bVelocityX + bVelocityY * bVelocityY);
				interceptX = bStartX + t * bVelocityX;
				interceptY = bStartY + t * bVelocityY;
			}
		} else {
			// Both roots of the quadratic for the interception time; prefer tPlus if it is usable.
			double tPlus = (-2 * (dx * bVelocityX + dy * bVelocityY) + StrictMath.sqrt(4 * (dx * bVelocityX + dy * bVelocityY) * (dx * bVelocityX + dy * bVelocityY) - 4 * (-aSpeed * aSpeed + bVelocityX * bVelocityX + bVelocityY * bVelocityY) * (dx * dx + dy * dy))  ) / 2 / (-aSpeed * aSpeed + bVelocityX * bVelocityX + bVelocityY * bVelocityY);
			// The coefficients are A = |vb|² − aSpeed², B = 2(d·vb) and C = |d|². Example: a at
			// (0,0) with speed 2 and b at (10,0) with velocity (0,1) give A = −3, B = 0, C = 100,
			// so tPlus ≈ −5.77 and tMinus ≈ 5.77.
			double tMinus = (-2 * (dx * bVelocityX + dy * bVelocityY) - StrictMath.sqrt(4 * (dx * bVelocityX + dy * bVelocityY) * (dx * bVelocityX + dy * bVelocityY) - 4 * (-aSpeed * aSpeed + bVelocityX * bVelocityX + bVelocityY * bVelocityY) * (dx * dx + dy * dy)) ) / 2 / (-aSpeed * aSpeed + bVelocityX * bVelocityX + bVelocityY * bVelocityY);
			// tPlus is dropped if the discriminant is negative (NaN), if it divides by zero, or if
			// it is negative. In the example t = 5.77 and the intercept is (10, 5.77), which lies
			// 11.55 = 2 × 5.77 from a.
			t = (Double.isNaN(tPlus) || Double.isInfinite(tPlus) || tPlus < 0) ? tMinus : tPlus;
			interceptX = bStartX + t * bVelocityX;
			interceptY = bStartY + t * bVelocityY;
		}
		draw();
	}
	
	/**
	 * Paints straight through the canvas's Graphics rather than paint(), so a new picture is drawn
	 * only when recalc runs. Coordinates are truncated to int pixels.
	 */
	public void draw() {
		Graphics g = c.getGraphics();
		int w = c.getWidth();
		int h = c.getHeight();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		
		g.setColor(Color.GREEN);
		g.fillRect((int) bStartX - 1, (int) bStartY - 1, 3, 3);
		// b's heading is drawn 1000 time units ahead.
		g.drawLine((int) bStartX, (int) bStartY, (int) (bStartX + bVelocityX * 1000), (int) (bStartY + bVelocityY * 1000));
		
		g.setColor(Color.BLUE);
		g.fillRect((int) aStartX - 1, (int) aStartY - 1, 3, 3);
		// The path from a and the truncated meeting time are drawn only for a finite t ≥ 0.
		if (!Double.isNaN(t) && !Double.isInfinite(t) && t >= 0) {
			g.drawLine((int) aStartX, (int) aStartY, (int) interceptX, (int) interceptY);
			g.drawString("" + (int) t, (int) interceptX + 8, (int) interceptY);
		}
		g.dispose();
	}
}
