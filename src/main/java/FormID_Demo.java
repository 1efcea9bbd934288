/*
 * Builds a Swing front end for a native form-identification library reached through RecoFormIDAPI.
 * The constructor first puts the jar's directory on the JNA search path and copies recofid.dll out
 * of the jar, then opens one session whose integer handle every button handler shares. The
 * handlers keep a list model of template descriptions in step with the session's template set
 * through add, delete, clear, load and save. They also run a file against that set and read each
 * result value back through a native buffer. All of this runs on the Swing event thread, so the
 * window stays blocked while a native call runs.
 */
import com.sun.jna.Memory;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class FormID_Demo extends JFrame {

	private JPanel contentPane;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread; an Exception from the
		// constructor is only printed, while an Error such as a failed library load is not caught
		// here.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					FormID_Demo frame = new FormID_Demo();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shared by the add, load and process handlers; a FileDialog is modal, so setVisible(true)
	 * returns only after the user picks or cancels, and getFile() is null on cancel.
	 */
	FileDialog fc = new FileDialog(this, "Choose a file", FileDialog.LOAD);
	FileDialog fc1 = new FileDialog(this, "Save a file", FileDialog.SAVE);

	/**
	 * Filled lazily by whichever of extract_File or the constructor runs first, so later lookups
	 * skip Class.forName.
	 */
	static Class cachedClass;

	// Retrieve the given file from the Jar file to the local disk
	private static boolean extract_File(String fileToExtract) {
		try {

			// The class is looked up by its name in the default package; if it is not found, the
			// checked exception is rethrown as NoClassDefFoundError, which the catch below does
			// not take since it is an Error.
			Class demoClass = cachedClass;
			if (demoClass == null) {
				try {
					demoClass = Class.forName("FormID_Demo");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				cachedClass = demoClass;
			}

			// create an InputStream from the file
			InputStream in = demoClass.getResourceAsStream(fileToExtract);

			File fileOut;
			// The resource path is prefixed with a dot, so "/recofid.dll" becomes "./recofid.dll",
			// a file in the current working directory rather than beside the jar.
			fileOut = new File("." + fileToExtract);

			// An existing file is left untouched and only reported, so a copy from an earlier run
			// is reused. If the resource is absent, in is null, the first read throws, and the
			// finally block deletes the empty file just created.
			if (!fileOut.exists()) {
				DataOutputStream writer = new DataOutputStream(
						new FileOutputStream(fileOut));

				// Copy one byte at a time.
				long oneChar = 0;

				// A failed copy is removed, so that the next start tries again.
				boolean copied = false;
				try {
					while ((oneChar = in.read()) != -1) {
						writer.write((int) oneChar);
					}
					copied = true;
				} finally {
					writer.close();
					if (!copied)
						fileOut.delete();
				}
			} else {
				System.out.println(fileToExtract + " --> exported");
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// True on every path, including after a caught exception; the constructor does not read
		// it.
		return true;
	}

	/**
	 * Create the frame.
	 */
	public FormID_Demo() {
		setTitle("FORMID DEMO");

		Class<?> demoClass = cachedClass;

		if (demoClass == null) {
			try {
				demoClass = Class.forName("FormID_Demo");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedClass = demoClass;
		}

		// The code source gives the location this class was loaded from, such as its jar.
		CodeSource codeSource = demoClass.getProtectionDomain().getCodeSource();
		
		// Add the jar's directory to the JNA library search path
		try {

			String libpath = System.getProperty("jna.library.path");
			// Turns the location URL into a file path and takes its parent, e.g. /opt/app/demo.jar
			// gives /opt/app. Any failure here, such as a null code source, falls into the empty
			// catch and leaves jna.library.path as it was.
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			String jarDir = jarFile.getParentFile().getPath();
			// Joins the jar directory onto the earlier value, if any, with the platform's path separator.
			if (libpath != null)
				jarDir += File.pathSeparator + libpath;
			// This must happen before RecoFormIDAPI is first touched, because JNA reads the
			// property when it loads the library.
			System.setProperty("jna.library.path", jarDir);
			
			libpath = System.getProperty("jna.library.path");
			System.out.println("jna library path --> " + libpath);
			System.out.println("jar         path --> " + jarDir);
		} catch (Exception e) {
		}
		extract_File("/recofid.dll");

		// Reading INSTANCE initialises the interface, which loads recofid, so the path property
		// and the extraction above must come first.
		final RecoFormIDAPI dlltest = RecoFormIDAPI.INSTANCE;
		final int Session;
		// The returned handle identifies the session for every later call; it is final so the
		// anonymous listeners can capture it.
		Session = dlltest.FORMID_Init("demo", "demo");

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 653, 534);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With no layout manager, each component below is placed only by its own setBounds values.
		contentPane.setLayout(null);

		JScrollPane scrollPane_1 = new JScrollPane();
		scrollPane_1.setBounds(54, 58, 351, 133);
		contentPane.add(scrollPane_1);

		final DefaultListModel<String> model = new DefaultListModel<String>();
		// Each row is a template description, and the delete handler treats a row's position as
		// the native template index.
		final JList list = new JList(model);
		scrollPane_1.setViewportView(list);

		JButton btnEmptySet = new JButton("Empty Set");

		btnEmptySet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Clears the visible list and the native set together so both are empty at the
				// same time.
				model.clear();
				dlltest.FORMID_Clear(Session);
			}

		});
		btnEmptySet.setBounds(459, 55, 127, 23);
		contentPane.add(btnEmptySet);

		JButton btnAddTemplate = new JButton("Add Template ...");
		btnAddTemplate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fc.setDirectory("C:\\");
				fc.setVisible(true);
				String fn, dir;
				fn = fc.getFile();
				dir = fc.getDirectory();
				if (fn == null)
					System.out.println("You cancelled the choice");
				else {
					String file = dir + fn;
					// Only the file name is shown and passed as the template description, while
					// the library reads the full directory-plus-name path.
					model.add(0, fn);
					dlltest.FORMID_AddFile(Session, file, 0, fn, 0);
				}
			}

		});
		btnAddTemplate.setBounds(459, 89, 127, 23);
		contentPane.add(btnAddTemplate);

		JButton btnDeleteTemplate = new JButton("Delete Template");

		btnDeleteTemplate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				// getSelectedIndex returns -1 when nothing is selected, and the guard turns that
				// into a no-op.
				int index = list.getSelectedIndex();
				if (index < 0)
					return;
				// The same position is removed from the native set and then from the model.
				dlltest.FORMID_Delete(Session, index);
				model.remove(index);
			}

		});
		btnDeleteTemplate.setBounds(459, 123, 127, 23);
		contentPane.add(btnDeleteTemplate);

		JButton btnLoadSet = new JButton("Load Set ...");
		btnLoadSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				// One 512-byte native buffer is reused for every template, and its full size is
				// passed as the capacity.
				Memory BufferDesc = new Memory(512);
				fc.setDirectory("C:\\");
				fc.setVisible(true);
				String fn, dir;
				int TotalTemplates;
				fn = fc.getFile();
				dir = fc.getDirectory();
				if (fn == null)
					System.out.println("You cancelled the choice");
				else {
					String file = dir + fn;

					dlltest.FORMID_Load(Session, file);

					TotalTemplates = dlltest.FORMID_Count(Session);
					System.out.println("TotalTemplates " + TotalTemplates);
					// The old rows are dropped only after the load and count, then rebuilt from
					// index 0 up to TotalTemplates-1.
					model.clear();
					String Result1;

					for (int i = 0; i < TotalTemplates; i++) {

						dlltest.FORMID_GetTemplateInfo(Session, i, BufferDesc,
								(int) BufferDesc.size());

						// Reads a NUL-terminated string from the start of the buffer, which each
						// GetTemplateInfo call overwrites.
						Result1 = BufferDesc.getString(0);
						// Loaded templates are listed in index order, so list positions keep
						// matching template indexes.
						System.out.println("Result1 " + Result1);
						model.addElement(Result1);

					}

				}
			}

		});
		btnLoadSet.setBounds(459, 155, 127, 23);
		contentPane.add(btnLoadSet);

		JButton btnSaveSet = new JButton("Save Set ...");
		btnSaveSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				// Only names ending in .bin are offered; the dialog starts in the working
				// directory with Untitled.bin filled in.
				fc1.setFilenameFilter(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".bin");
					}
				});
				fc1.setDirectory(".\\");

				fc1.setFile("Untitled.bin");
				fc1.setVisible(true);
				System.out.println("File: " + fc1.getFile());
				if (fc1.getFile() == null) {
					System.out.println("You cancelled the choice");
					return;
				}
				File oneFile;
				FileOutputStream f = null;
				DataOutputStream h;
				h = null;
				String dir = fc1.getDirectory();
				oneFile = new File(dir + fc1.getFile());
				try {
					// Creates the file if absent; opening and closing a FileOutputStream right
					// after truncates it to zero bytes before the library writes to the same path.
					oneFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					f = new FileOutputStream(oneFile);
					h = new DataOutputStream(f);
				} catch (IOException e) {

					e.printStackTrace();
				} finally {
					try {
						if (h != null)
							h.close();
						if (f != null)
							f.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The path is rebuilt from the dialog's directory and name, the same one used for
				// oneFile.
				dlltest.FORMID_Save(Session, dir + fc1.getFile());
			}

		});
		btnSaveSet.setBounds(459, 189, 127, 23);
		contentPane.add(btnSaveSet);

		final JCheckBox chckbxFindOrientation = new JCheckBox("Find Orientation");
		chckbxFindOrientation.setBounds(54, 216, 133, 23);
		contentPane.add(chckbxFindOrientation);

		final JCheckBox chckbxFindOffset = new JCheckBox("Find Offset");
		chckbxFindOffset.setBounds(189, 216, 97, 23);
		contentPane.add(chckbxFindOffset);

		final JCheckBox chckbxFindStretch = new JCheckBox("Find Stretch");
		chckbxFindStretch.setBounds(304, 216, 97, 23);
		contentPane.add(chckbxFindStretch);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(54, 317, 351, 139);
		contentPane.add(scrollPane);

		final JTextArea textArea = new JTextArea();
		scrollPane.setViewportView(textArea);

		JButton btnProcessFile = new JButton("Process File ...");
		btnProcessFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Memory Buffer = new Memory(512);
				fc.setDirectory("C:\\");
				fc.setVisible(true);
				String fn, dir;
				fn = fc.getFile();
				dir = fc.getDirectory();
				if (fn == null)
					System.out.println("You cancelled the choice");
				else {
					String file = dir + fn;

					int Value;

					// The three check boxes decide both what is searched here and which optional
					// results are queried below.
					Value = dlltest.FORMID_ProcessFile(Session, file, 0,
							chckbxFindOrientation.isSelected(),
							chckbxFindOffset.isSelected(),
							chckbxFindStretch.isSelected());

					// A positive return is taken as success; zero or a negative value shows the
					// error dialog instead.
					if (Value > 0) {
						// Seeds the buffer's first int with the return value before the first
						// query. Every GetResult then overwrites those four bytes, so each getInt
						// must read its value right after its own call and before the next one.
						Buffer.setInt(0, Value);
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_TEMPLATE, Buffer);

						String Result = "Template Index: " + Buffer.getInt(0) + "\n";
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_SIMILARITY, Buffer);
						// Similarity arrives in hundredths of a percent: 9850 becomes 98.5%.
						Result += "Similarity: " + (float)(Buffer.getInt(0)/100.0) + "%\n";
						if (chckbxFindOrientation.isSelected()) {

							dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_ORIENTATION, Buffer);
							Result += "Form Orientation: " + Buffer.getInt(0) + "°\n";

						}
						if (chckbxFindOffset.isSelected()) {

							dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_XOFFSET, Buffer);
							Result += "X Offset: " + Buffer.getInt(0) + " pixels\n";
							dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_YOFFSET, Buffer);
							Result += "Y Offset: " + Buffer.getInt(0) + " pixels\n";

						}
						if (chckbxFindStretch.isSelected()) {

							dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_XSTRETCH, Buffer);
							Result += "X Stretch: " + Buffer.getInt(0) + " pixels\n";
							dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_YSTRETCH, Buffer);
							Result += "Y Stretch: " + Buffer.getInt(0) + " pixels\n";

						}
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_SKEW, Buffer);
						// Skew is scaled by 100 as well, so 125 reads as 1.25°.
						Result += "Skew: " + (Buffer.getInt(0) / 100.0) + "°\n";
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_BORDER_LEFT, Buffer);
						Result += "Crop area left: " + Buffer.getInt(0) + "\n";
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_BORDER_TOP, Buffer);
						Result += "Crop area top: " + Buffer.getInt(0) + "\n";
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_BORDER_RIGHT, Buffer);
						Result += "Crop area right: " + Buffer.getInt(0) + "\n";
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_BORDER_BOTTOM, Buffer);
						Result += "Crop area bottom: " + Buffer.getInt(0) + "\n";
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_XRESPERCENTAGE, Buffer);
						Result += "X Resolution Ratio: " + Buffer.getInt(0) + "%\n";
						dlltest.FORMID_GetResult(Session, RecoFormIDAPI.FORMID_RESULT_YRESPERCENTAGE, Buffer);
						Result += "Y Resolution Ratio: " + Buffer.getInt(0) + "%\n";

						System.out.println(Result);
						// Results are appended, so the area keeps the output of every earlier run.
						textArea.append(Result);

					} else {
						JOptionPane.showMessageDialog(null,
								"Unable to process the file !");

					}
				}

			}

		});
		btnProcessFile.setBounds(54, 246, 351, 33);
		contentPane.add(btnProcessFile);

		JLabel lblTemplates = new JLabel("Templates");
		lblTemplates.setBounds(52, 28, 66, 14);
		contentPane.add(lblTemplates);

		JLabel lblResults = new JLabel("Results");
		lblResults.setBounds(52, 292, 46, 14);
		contentPane.add(lblResults);

	}
}
