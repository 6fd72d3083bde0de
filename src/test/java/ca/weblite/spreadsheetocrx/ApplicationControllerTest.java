/*
 * Drives one ApplicationController through its window: the menus in trial mode, paging through a
 * two-page PDF, a dragged scan box that improves the column guides, clipboard actions on a
 * conversion's table, and refusals from a local RegistrationServer. Work the controller finishes
 * in the background is awaited by polling with waitUntil or short loops, not by fixed delays. The
 * controller, the system clipboard and system properties are shared, so what one test opens or
 * sets is still there in the tests that follow.
 */
package ca.weblite.spreadsheetocrx;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.weblite.imageviewer.PDFViewer;

import com.sun.net.httpserver.HttpServer;

import registration.RegistrationServer;

public class ApplicationControllerTest {
    static ApplicationController controller;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start(){
        controller = new ApplicationController();
    }

    /**
     * Collects the texts of the menu's items and skips separators and any other component that is
     * not a JMenuItem.
     */
    static List<String> items(JMenu menu){
        List<String> out = new ArrayList<String>();
        for ( Component c : menu.getMenuComponents() ){
            if ( c instanceof JMenuItem ) out.add(((JMenuItem)c).getText());
        }
        return out;
    }

    @Test
    public void startsInTrialMode(){
        assertTrue(controller.view.isVisible());
        assertFalse(controller.licenseManager.isRegistered());
        // The File menu follows the licence state: unregistered, it offers Register... and no
        // Registration Details....
        assertTrue(items(controller.view.getFileMenu()).contains("Register..."));
        assertFalse(items(controller.view.getFileMenu()).contains("Registration Details..."));
        assertTrue(items(controller.view.getHelpMenu()).contains("Improve Row & Column Detection..."));
    }

    /**
     * Checks the condition every 100 ms for up to 200 tries, about 20 seconds. A final check then
     * asserts it, so a failure names what never happened.
     */
    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for ( int i=0; i<200 && !condition.call(); i++ ) Thread.sleep(100);
        assertTrue(what, condition.call());
    }

    @Test
    public void pagesThroughFileWithGuidesPerPage() throws Exception {
        final File pdf = Tables.textTable(tmp.newFile("pages.pdf"), 2);
        controller.model.openFile(pdf);
        controller.view.setCurrContent(controller.view.getPDFView());
        final PDFViewer viewer = controller.view.getPDFView().getViewer();
        // Opening happens in the background. Page 1 counts as shown once the viewer holds the
        // file, next-page is enabled and the title names the page.
        waitUntil("page 1 shown", () -> pdf.equals(viewer.getFile()) && controller.nextPageAction.isEnabled()
                && "pages.pdf (Page 1 of 2)".equals(controller.view.getTitle()));
        controller.nextPageAction.actionPerformed(null);
        // The title counts pages from 1 and the preferences from 0: "Page 2 of 2" goes with
        // getPageNumber() == 1, and next-page turns off on the last page.
        waitUntil("page 2 shown", () -> "pages.pdf (Page 2 of 2)".equals(controller.view.getTitle())
                && !controller.nextPageAction.isEnabled() && controller.activePagePreferences.getPageNumber() == 1);
        controller.prevPageAction.actionPerformed(null);
        // Back on the first page, the viewer reports page 0 and previous-page is disabled.
        waitUntil("back on page 1", () -> viewer.getPage() == 0 && !controller.prevPageAction.isEnabled()
                && controller.activePagePreferences.getPageNumber() == 0);
    }

    @Test
    public void draggedBoxImprovesDetection() throws Exception {
        File pdf = Tables.textTable(tmp.newFile("box.pdf"), 1);
        final PDFToSpreadsheetConverter c = controller.model.openFile(pdf).getConverter();
        // The guides are shown once the controller's active preferences are the converter's first
        // page's.
        waitUntil("guides shown", () -> controller.activePagePreferences == c.getPagePreferences(0));
        // XS[3] times PX gives the table's right line in converter pixels. Before any box is
        // drawn, no column guide lies within 100 pixels of it.
        double rightLine = Tables.XS[3]*ApplicationModelTest.PX;
        assertTrue(ApplicationModelTest.distance(c.getPagePreferences(0).getColumnGuides(), rightLine) > 100);

        double s = controller.view.getPDFView().getResolution()/300.0; // screen pixels for the converter's
        Component v = controller.view.getPDFView().getViewer();
        // Coordinates in converter pixels are multiplied by s to reach the viewer. The press is at
        // (250,330) and the drag ends at (2350,1030), so the box is 2100 wide and 700 high in
        // converter pixels.
        controller.pdfViewerMouseListener.mousePressed(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, 0, (int)(250*s), (int)(330*s), 1, false));
        controller.pdfViewerMouseListener.mouseDragged(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, 0, (int)(2350*s), (int)(1030*s), 1, false));
        controller.pdfViewerMouseListener.mouseReleased(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, 0, (int)(2350*s), (int)(1030*s), 1, false));
        // The scan box is set in the background. Once it appears, its x and width must match the
        // drag, within what the int casts lose.
        waitUntil("box set", () -> c.getScanBox() != null);
        assertEquals(250, c.getScanBox().x, 5);
        assertEquals(2100, c.getScanBox().width, 10);
        // With the box in place, every vertical line of the table, including the right one, must
        // have a guide within 10 pixels.
        for ( int x : Tables.XS ){
            assertTrue("guide at the line "+x, ApplicationModelTest.distance(c.getPagePreferences(0).getColumnGuides(), x*ApplicationModelTest.PX) <= 10);
        }
    }

    @Test
    public void spreadsheetRefusesCopyButPastesInTrial() throws Exception {
        // A hand-built 2x2 result, a b over c d, so every cell's content is known.
        PDFToSpreadsheetConverter.ConversionResult result = new PDFToSpreadsheetConverter.ConversionResult();
        result.addPageResult(0, new String[][]{{"a", "b"}, {"c", "d"}});
        ApplicationModel.ConversionModel cm = new ApplicationModel.ConversionModel(result, "c");
        File pdf = Tables.textTable(tmp.newFile("t.pdf"), 1);
        ApplicationModel.FileModel fm = controller.model.openFile(pdf);
        // Waits up to 10 seconds for the view to list the opened file, without asserting that it
        // appeared.
        for ( int i=0; i<100 && !controller.view.leftListOpenedFileItems.containsKey(pdf); i++ ) Thread.sleep(100);
        // The controller's converterListener is attached before the conversion is added, and the
        // table is then taken from the view's conversionViews map.
        fm.addPropertyChangeListener(controller.converterListener);
        fm.addConversion(cm);
        // Starting clean lets the later isDirty check show that the paste changed the model.
        cm.setDirty(false);
        JTable table = ((SpreadsheetView)controller.view.conversionViews.get(cm)).table;
        table.changeSelection(0, 0, false, false);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        // The clipboard is primed with "before". In trial mode, copy and cut are refused, so the
        // clipboard still holds it and cell (0,0) is not blanked.
        clipboard.setContents(new StringSelection("before"), null);
        table.getActionMap().get("copy").actionPerformed(new ActionEvent(table, 0, "copy"));
        table.getActionMap().get("cut").actionPerformed(new ActionEvent(table, 0, "cut"));
        assertEquals("before", clipboard.getData(DataFlavor.stringFlavor));
        assertEquals("a", cm.getValueAt(0, 0));

        // Pasting "x<tab>y" at (0,0) fills the first row across, and row 1 keeps "c".
        clipboard.setContents(new StringSelection("x\ty"), null);
        table.getActionMap().get("paste").actionPerformed(new ActionEvent(table, 0, "paste"));
        assertEquals("x", cm.getValueAt(0, 0));
        assertEquals("y", cm.getValueAt(0, 1));
        assertEquals("c", cm.getValueAt(1, 0));
        assertTrue(cm.isDirty());

        // After the move, view column 0 shows model column 1. So "p<tab>q" pasted at view (1,0)
        // puts p in model column 1 and q in model column 0, which shows the paste converts view
        // indexes.
        table.moveColumn(0, 1); // the user drags the first column to the right
        table.changeSelection(1, 0, false, false);
        clipboard.setContents(new StringSelection("p\tq"), null);
        table.getActionMap().get("paste").actionPerformed(new ActionEvent(table, 0, "paste"));
        assertEquals("q", cm.getValueAt(1, 0));
        assertEquals("p", cm.getValueAt(1, 1));
    }

    @Test
    public void registrationServerRefuses() throws Exception {
        HttpServer server = RegistrationServer.start(0);
        // The server's real port is read back from its address and handed to the licence manager
        // through the registration.url property.
        System.setProperty("registration.url", "http://localhost:"+server.getAddress().getPort()+"/register.php");
        try {
            try {
                // An unknown code and an empty one must each raise RegistrationServerException
                // carrying the server's reason, and neither may register the controller.
                controller.licenseManager.register("NO-SUCH-CODE");
                fail("The server has no codes");
            } catch ( RegistrationServerException ex ){
                assertTrue(ex.getMessage(), ex.getMessage().contains("did not match any codes on file"));
            }
            try {
                controller.licenseManager.register("");
                fail("An empty code is refused");
            } catch ( RegistrationServerException ex ){
                assertTrue(ex.getMessage(), ex.getMessage().contains("absent from the request"));
            }
            assertFalse(controller.licenseManager.isRegistered());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }
}
