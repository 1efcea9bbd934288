/*
 * These tests click through the FormID_Demo window's buttons, and its file dialogs are swapped for
 * a subclass that never shows and hands back one chosen file. setUp gives each test a new window
 * and two grayscale PNG forms in a temporary folder. The helpers find components by type and
 * button text, install the answering dialog and press a button, read the template list's model,
 * and read the text area after processing. Most tests check list order and the opening lines of
 * the result text. The last test calls the native interface directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives each job of the FORMID DEMO window, with file dialogs that answer without showing, on
 * images drawn here: two form layouts, and copies of the first moved, stretched and turned.
 */
public class FormID_DemoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	FormID_Demo frame;
	File formA, formB;

	/** Answers the window's file dialog with one file. */
	static class Answer extends FileDialog {
		/**
		 * The file returned for every choice made through this dialog.
		 */
		final File file;

		Answer(Frame owner, File file) {
			super(owner);
			this.file = file;
		}

		/**
		 * Does nothing, so the dialog never opens and blocks, and the button's handler continues
		 * straight away.
		 */
		public void setVisible(boolean b) {
		}

		public String getFile() {
			return file.getName();
		}

		public String getDirectory() {
			// The parent path plus a trailing separator, for example the temporary folder's path
			// ending in the separator.
			return file.getParent() + File.separator;
		}
	}

	@Before
	public void setUp() throws Exception {
		frame = new FormID_Demo();
		formA = draw("a.png", 0, new AffineTransform());
		formB = draw("b.png", 1, new AffineTransform());
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	/** Draws a form layout on a white page, placed by the transform. */
	File draw(String name, int layout, AffineTransform at) throws Exception {
		BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		// A BufferedImage's Graphics2D starts with white paint, so this whitens the whole page
		// before any transform.
		g.fillRect(0, 0, 500, 400);
		// The transform is applied after the background fill, so only the black bars below are
		// moved, stretched or turned.
		g.transform(at);
		g.setColor(java.awt.Color.BLACK);
		if (layout == 0) {
			// Layout 0's ink spans x 40 to 360 and y 40 to 280. The offset and stretch tests rely
			// on this box.
			g.fillRect(40, 40, 320, 40);
			g.fillRect(40, 120, 100, 160);
			g.fillRect(200, 200, 160, 20);
		} else {
			g.fillRect(60, 60, 40, 240);
			g.fillRect(160, 60, 200, 40);
			g.fillRect(160, 260, 200, 40);
		}
		g.dispose();
		File file = folder.newFile(name);
		ImageIO.write(image, "png", file);
		return file;
	}

	<T extends Component> T find(Class<T> type, String text) {
		return find(frame.getContentPane(), type, text);
	}

	static <T extends Component> T find(Container in, Class<T> type, String text) {
		for (Component c : in.getComponents()) {
			// The cast to AbstractButton happens only when text is given, so JList and JTextArea
			// lookups must pass null. The search is depth first and returns the first match in
			// child order.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	void press(String button, File file) {
		// Both dialog fields are set, so whichever one the pressed button opens answers with this
		// file.
		frame.fc = frame.fc1 = new Answer(frame, file);
		find(AbstractButton.class, button).doClick();
	}

	void addBoth() {
		press("Add Template ...", formA);
		press("Add Template ...", formB);
	}

	String list() {
		JList<?> list = find(JList.class, null);
		// Copies the model into an array so that Arrays.toString gives text such as "[b.png,
		// a.png]".
		Object[] shown = new Object[list.getModel().getSize()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = list.getModel().getElementAt(i);
		return Arrays.toString(shown);
	}

	String process(File file, String... searches) {
		for (String search : searches)
			find(AbstractButton.class, search).setSelected(true);
		press("Process File ...", file);
		return find(JTextArea.class, null).getText();
	}

	@Test
	public void startFindsTheLibraryBesideTheClasses() throws Exception {
		File classes = new File(FormID_Demo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		assertEquals("FORMID DEMO", frame.getTitle());
		// The library path must begin with the folder that holds the classes directory, followed
		// by the path separator.
		assertTrue(System.getProperty("jna.library.path").startsWith(classes.getParent() + File.pathSeparator));
		assertEquals("[]", list());
	}

	@Test
	public void addTemplatePutsTheNewOneFirst() {
		addBoth();
		// b.png was added last and shows first, so formA is template index 1.
		assertEquals("[b.png, a.png]", list());
		assertTrue(process(formA).startsWith("Template Index: 1\nSimilarity: 100.0%\n"));
	}

	@Test
	public void deleteTemplateRemovesTheSelectedOne() {
		addBoth();
		find(JList.class, null).setSelectedIndex(0);
		// Index 0 is b.png, so a.png is left and moves to index 0.
		press("Delete Template", formA);
		assertEquals("[a.png]", list());
		assertTrue(process(formA).startsWith("Template Index: 0\nSimilarity: 100.0%\n"));
	}

	@Test
	public void emptySetClearsListAndTemplates() {
		addBoth();
		press("Empty Set", formA);
		assertEquals("[]", list());
		press("Add Template ...", formB);
		// Only b.png is loaded now, so formA can only match index 0.
		assertTrue(process(formA).startsWith("Template Index: 0\n"));
	}

	@Test
	public void findOrientationTurnsTheFileBack() throws Exception {
		addBoth();
		BufferedImage turned = new BufferedImage(400, 500, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = turned.createGraphics();
		// The matrix maps (x, y) to (400 - y, x), which turns the 500 by 400 page 90° clockwise so
		// it exactly fills the 400 by 500 image.
		g.drawImage(ImageIO.read(formA), new AffineTransform(0, 1, -1, 0, 400, 0), null);
		g.dispose();
		File file = folder.newFile("turned.png");
		ImageIO.write(turned, "png", file);
		String result = process(file, "Find Orientation");
		assertTrue(result, result.startsWith("Template Index: 1\nSimilarity: 100.0%\nForm Orientation: 90°\n"));
	}

	@Test
	public void findOffsetMeasuresTheMove() throws Exception {
		addBoth();
		String result = process(draw("moved.png", 0, AffineTransform.getTranslateInstance(20, 15)), "Find Offset");
		assertTrue(result, result.startsWith("Template Index: 1\nSimilarity: 100.0%\nX Offset: 20 pixels\nY Offset: 15 pixels\n"));
		// The box 40..360 by 40..280, moved by (20, 15), gives left 60 and top 55. Right is 380 -
		// 1 = 379 and bottom is 295 - 1 = 294.
		assertTrue(result, result.contains("Crop area left: 60\nCrop area top: 55\nCrop area right: 379\nCrop area bottom: 294\n"));
	}

	@Test
	public void findStretchMeasuresTheWidening() throws Exception {
		addBoth();
		String result = process(draw("wide.png", 0, AffineTransform.getScaleInstance(1.25, 1)), "Find Stretch");
		assertTrue(result, result.startsWith("Template Index: 1\n"));
		// The 320 pixel wide ink box scaled by 1.25 becomes 400 wide, which is 80 pixels wider,
		// while the height is unscaled.
		assertTrue(result, result.contains("X Stretch: 80 pixels\nY Stretch: 0 pixels\n"));
	}

	@Test
	public void loadSetListsTheSavedTemplates() throws Exception {
		addBoth();
		File set = new File(folder.getRoot(), "set.bin");
		press("Save Set ...", set);
		// Empty Set uses no file; one is passed only because press needs one.
		press("Empty Set", set);
		press("Load Set ...", set);
		assertEquals("[b.png, a.png]", list());
		assertTrue(process(formA).startsWith("Template Index: 1\n"));
	}

	@Test
	public void libraryRefusesWhatItCannotUse() throws Exception {
		RecoFormIDAPI api = RecoFormIDAPI.INSTANCE;
		int session = api.FORMID_Init("demo", "demo");
		File text = folder.newFile("not-an-image.png");
		Files.write(text.toPath(), "text".getBytes());
		// With no templates added yet, processing gives no match.
		assertTrue(api.FORMID_ProcessFile(session, formA.getPath(), 0, true, true, true) <= 0);
		assertTrue(api.FORMID_AddFile(session, text.getPath(), 0, "text", 0) < 0);
		assertTrue(api.FORMID_AddFile(session, formA.getPath(), 0, "a", 0) >= 0);
		assertTrue(api.FORMID_ProcessFile(session, text.getPath(), 0, false, false, false) <= 0);
		assertTrue(api.FORMID_Load(session, text.getPath()) < 0);
		// Only the valid add counted, so the refused file and the failed load left the template
		// count at 1.
		assertEquals(1, api.FORMID_Count(session));
	}
}
