/*
 * Lets the user pick a file in an SWT window and rewrites its numbers in a narrower format. The
 * file must start with two header lines, the first beginning with a five-character record count,
 * followed by that many records of two 15-character numbers each. The header and the values go to
 * ff24.acc in the dialog's filter path, both read and written as MS932. The constructor builds the
 * widgets and runs the event loop, and widgetSelected handles both buttons.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class File24_Conversion extends SelectionAdapter {

	private String fileName;
	private String outputFileName;
	private Display display;
	private Shell shell;
	/**
	 * Only index 0 of the fields and labels, and indexes 0 and 1 of the buttons, are filled.
	 */
	private Text[] field = new Text[20];
	private Label[] label = new Label[20];
	private Button[] button = new Button[20];

	static public void main(String[] args) {

		new File24_Conversion();

		return;
	}

	/**
	 * Blocks in the event loop, so main returns only once the shell is disposed.
	 */
	File24_Conversion() {

		display = new Display();
		shell = new Shell(display);
		shell.setText("file24をVer.730未満に変換");

		label[0] = new Label(shell, SWT.NONE);
		label[0].setText("ファイルの読み込み");
		label[0].setBounds(10, 5, 110, 15);

		button[0] = new Button(shell, SWT.PUSH | SWT.WRAP);
		button[0].setText("#24の選択");
		button[0].setBounds(15, 25, 80, 25);
		button[0].addSelectionListener(this);

		field[0] = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		field[0].setTextLimit(200);
		field[0].setBounds(20, 55, 350, 65);

		button[1] = new Button(shell, SWT.PUSH);
		button[1].setText("終　了");
		button[1].setBounds(280, 130, 70, 21);
		button[1].addSelectionListener(this);

		shell.setBounds(0, 0, 400, 200);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();

		return;
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == button[0]) {
			FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
			fileName = dialog.open();
			// dialog was cancelled
			if (fileName == null) {
				return;
			}
			outputFileName = dialog.getFilterPath() + java.io.File.separator + "ff24.acc";
			field[0].setText(fileName);
			String line;
			String[] hyoudai = new String[2];
			int recordCount;
			// The header's record count must not exceed 70000, the size of these buffers.
			double[] atai1 = new double[70000];
			double[] atai2 = new double[70000];
			try (FileInputStream fis = new FileInputStream(fileName)) {
				InputStreamReader in = new InputStreamReader(fis, "MS932");
				BufferedReader br = new BufferedReader(in);
				line = br.readLine();
				// The count is parsed as a double, then truncated, so "00012" and "12.0 " both
				// give 12.
				recordCount = (int) Double.parseDouble(line.substring(0, 5));
				hyoudai[0] = line;
				line = br.readLine();
				hyoudai[1] = line;
				for (int i = 0; i < recordCount; i++) {
					line = br.readLine();
					atai1[i] = Double.parseDouble(line.substring(0, 15));
					atai2[i] = Double.parseDouble(line.substring(15, 30));
				}
				FileOutputStream fos = new FileOutputStream(outputFileName);
				OutputStreamWriter out = new OutputStreamWriter(fos, "MS932");
				PrintWriter pw = new PrintWriter(out);
				pw.printf("%s%n", hyoudai[0]);
				pw.printf("%s%n", hyoudai[1]);
				for (int i = 0; i < recordCount; i++) {
					// Each value takes 12 characters, so 1234.5 is written as "  1.2345E+03" and a
					// record shrinks from 30 to 24 characters.
					pw.printf("%12.4E%12.4E%n", atai1[i], atai2[i]);
				}
				br.close();
				pw.close();
			} catch (FileNotFoundException ex) {
				System.out.println("ファイルがありません");
			} catch (IOException ex) {
				System.out.println("入出力エラーです");
			}
		}

		if (e.getSource() == button[1]) {
			// Ends the JVM at once, so the display.dispose() after the loop never runs.
			System.exit(0);
		}
	}
}
