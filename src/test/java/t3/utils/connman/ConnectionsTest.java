/*
 * Tests connection handling against a FakeConnector, reading its closed list, connect count and
 * refuse flag to see what the code asked of it. Each test starts with no stored connections, so
 * managers created later in a test see only what that test saved. Infos built by info() are
 * round-tripped through XML, then kept, reordered, cloned and removed by the manager. They are
 * also listed and connected from its window, shared through the pool, exported and imported as
 * URIs or read from other tools' config files. Finally they are shown in the connection tree and
 * given colours that survive a reload.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.XStreamException;

import t3.utils.App;
import t3.utils.Ui;
import t3.utils.connectiontreemodel.AbstractConnectionsTree;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.ServerDescription.DBServerDescription;

/** Connection settings, the manager and its window, URIs, imports, the tree, colours. */
class ConnectionsTest {

    /**
     * JUnit creates a new test instance for each test, so this connector's counters and lists
     * start empty every time.
     */
    private final FakeConnector connector = new FakeConnector();

    @BeforeEach
    void freshSettings() throws Exception {
        App.setCurrentTool(App.T3Tools.DM);
        // Managers load from and save to this file, so deleting it gives each test an empty
        // connection list.
        Files.deleteIfExists(App.getPathToolSettings("connections.settings"));
    }

    /**
     * Every info carries a user name, a user password and an SSH password, so the XML test can
     * check that both passwords are hidden.
     */
    static ConnectionInfo info(String name, int port, String password) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName(name);
        info.setServerDescription(new DBServerDescription("localhost", port));
        info.setUserName("user");
        info.setUserPassword(password.toCharArray(), true);
        info.setSshPassword("ssh-secret".toCharArray(), true);
        return info;
    }

    @Test
    void connectionSettingsAreXmlWithEncryptedPasswords() {
        ConnectionInfo info = info("prod", 27018, "pä55wörd€");
        // Neither password, not even one with non-ASCII characters, appears in the XML text.
        // Reading it back still restores both exactly, along with id, name and port.
        String xml = info.toXMLString();
        assertFalse(xml.contains("pä55wörd€"));
        assertFalse(xml.contains("ssh-secret"));
        ConnectionInfo back = ConnectionInfo.fromXMLString(xml);
        assertEquals(info.getId(), back.getId());
        assertEquals("prod", back.getName());
        assertEquals(27018, back.getPort());
        assertArrayEquals("pä55wörd€".toCharArray(), back.getUserPassword());
        assertArrayEquals("ssh-secret".toCharArray(), back.getSSHPassword());
        // XML describing a type other than connection info is refused with XStreamException
        // instead of being built.
        assertThrows(XStreamException.class, () -> ConnectionInfo.fromXMLString("<java.io.File><path>/etc</path></java.io.File>"));
    }

    @Test
    void managerKeepsTheListAcrossRestartsAndReordersClonesRemoves() {
        ConnectionManager manager = new ConnectionManager(connector);
        ConnectionInfo a = info("a", 1, "pa"), b = info("b", 2, "pb");
        // Adding saves at once: a second manager reading the file sees both entries and the
        // restored password.
        manager.addConnections(new ArrayList<>(Arrays.asList(a, b)));

        ConnectionManager restarted = new ConnectionManager(connector);
        assertEquals(2, restarted.getNumberConnectionInfos());
        assertArrayEquals("pb".toCharArray(), restarted.getConnectionInfo(1).getUserPassword());

        // Each change made through restarted is saved, as every fresh manager shows. After moving
        // b, cloning a and removing b, the list is a then its clone; moving the first entry
        // relative to the second then swaps them.
        restarted.shuffle(restarted.getConnectionInfo(0), b.getId(), false);
        restarted.cloneConnection(a.getId());
        restarted.removeConnection(b.getId());
        List<String> names = names(new ConnectionManager(connector));
        assertEquals(Arrays.asList("a", "a (clone)"), names);
        restarted.shuffle(restarted.getConnectionInfo(0), restarted.getConnectionInfo(1).getId(), false);
        assertEquals(Arrays.asList("a (clone)", "a"), names(new ConnectionManager(connector)));
    }

    private static List<String> names(ConnectionManager manager) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < manager.getNumberConnectionInfos(); i++) {
            names.add(manager.getConnectionInfo(i).getName());
        }
        return names;
    }

    @Test
    void windowListsConnectionsAndConnectsThroughTheConnector() throws Exception {
        ConnectionManager manager = new ConnectionManager(connector);
        manager.addConnections(new ArrayList<>(Arrays.asList(info("first", 1, "x"), info("second", 2, "y"))));
        Shell parent = Ui.shell();
        // This static switch is turned off so the import dialog does not open over the manager
        // window.
        ConnectionManagerWindow.showImportDialogOnStart = false;
        AtomicReference<List<String>> listed = new AtomicReference<>();
        // Registered before show(), which blocks while the window is open. Column 1 of the table
        // holds the connection names.
        Ui.whenShellOpens("Connection Manager", s -> {
            Table table = Ui.find(s, Table.class, t -> true);
            listed.set(Arrays.stream(table.getItems()).map(item -> item.getText(1)).collect(Collectors.toList()));
            // Enter with no row selected leaves the table usable
            table.deselectAll();
            Event enter = new Event();
            enter.keyCode = SWT.CR;
            table.notifyListeners(SWT.KeyDown, enter);
            assertTrue(table.isEnabled());
            // SWT's setSelection sends no event, so Selection is fired by hand to let the window
            // act on the chosen row before Connect.
            table.setSelection(1);
            table.notifyListeners(SWT.Selection, new Event());
            Ui.click(Ui.button(s, "Connect"));
        });
        Connection connection = manager.show(parent);
        assertEquals(Arrays.asList("first", "second"), listed.get());
        assertNotNull(connection);
        assertEquals("second", connection.getConnectionInfo().getName());
        // The database names are the connector's, in the connector's order.
        assertEquals(Arrays.asList("shop", "admin"), connection.getDatabaseNames());
        manager.closeConnection(connection);
        // Closing null is ignored, so only the real connection reaches the connector.
        manager.closeConnection(null);
        assertEquals(Arrays.asList(connection), connector.closed);

        connector.refuse = true;
        // With the connector refusing, the future completes with null rather than with an
        // exception.
        Future<Connection> failed = manager.connect(info("down", 3, ""), GUIActionHandler.ConnectionMode.CONNECT, new ProgressTrackerDialog(parent));
        assertTrue(Ui.waitFor(failed::isDone, 5000));
        assertNull(failed.get());
        // the progress dialog stays open with the error and OK enabled
        assertTrue(Ui.waitFor(() -> Arrays.stream(Ui.display().getShells()).anyMatch(s -> "Connecting".equals(s.getText())
                && !Ui.findAll(s, Text.class, t -> t.getText().contains("refused")).isEmpty() && Ui.button(s, "OK").isEnabled()), 5000));
        // This short pause gives the dialog time to close if it were going to, before its
        // visibility is checked.
        Ui.waitFor(() -> false, 300);
        Shell progress = Arrays.stream(Ui.display().getShells()).filter(s -> "Connecting".equals(s.getText())).findFirst().get();
        assertTrue(progress.isVisible());
        progress.close();
        parent.dispose();
    }

    @Test
    void poolSharesOneConnectionAndClosesItWithTheLastHolder() {
        ConnectionManager manager = new ConnectionManager(connector);
        ConnectionPool pool = new ConnectionPool(manager);
        ConnectionInfo info = info("pooled", 4, "p");
        Shell parent = Ui.shell();
        List<Connection> got = new ArrayList<>();
        // The pool calls back with the old and the refreshed connection. A second request for the
        // same info gets the same object without a second connect.
        pool.connect(info, parent, (old, refreshed) -> got.add(refreshed));
        assertTrue(Ui.waitFor(() -> got.size() == 1, 10000));
        pool.connect(info, parent, (old, refreshed) -> got.add(refreshed));
        assertSame(got.get(0), got.get(1));
        assertEquals(1, connector.connects);
        // detach returns how many holders remain: at 1 the connection stays open, at 0 it is
        // closed through the connector.
        assertEquals(1, pool.detach(got.get(0)));
        assertTrue(connector.closed.isEmpty());
        assertEquals(0, pool.detach(got.get(0)));
        assertEquals(Arrays.asList(got.get(0)), connector.closed);

        connector.refuse = true;
        // A refused connect still calls back, with a connection that has no client and reports
        // itself not connected.
        pool.connect(info("down", 5, ""), parent, (old, refreshed) -> got.add(refreshed));
        assertTrue(Ui.waitFor(() -> got.size() == 3, 10000));
        assertNull(got.get(2).getClient());
        assertFalse(got.get(2).isConnected());
        parent.dispose();
    }

    @Test
    void connectionsGoOutAndComeBackAsUris() {
        ConnectionManager manager = new ConnectionManager(connector);
        Shell parent = Ui.shell();

        ConnectionInfoIO.ExportDialog export = new ConnectionInfoIO.ExportDialog(parent, manager);
        // Export writes one mongodb URI per connection, made of host and port, joined by a
        // newline.
        export.addConnectionInfo(Arrays.asList(info("a", 1001, ""), info("b", 1002, "")));
        export.setBlockOnOpen(false);
        export.open();
        String uris = export.getURIs();
        export.close();
        assertEquals("mongodb://localhost:1001/\nmongodb://localhost:1002/", uris);

        ToUriDialog toUri = new ToUriDialog(parent);
        toUri.setConnectionInfo(info("c", 1003, ""));
        toUri.setManager(manager);
        toUri.setBlockOnOpen(false);
        toUri.open();
        assertTrue(Ui.findAll(toUri.getShell(), Text.class, t -> t.getText().equals("mongodb://localhost:1003/")).size() == 1);
        toUri.close();

        // With external imports turned off and their list cleared, only the text passed to
        // _file_import is a source. Import adds both URIs in order, each named after its host with
        // an imported-on suffix.
        ConnectionInfoIO.ImportDialog importDialog = new ConnectionInfoIO.ImportDialog(parent, manager) {
            @Override
            public boolean hasExternalImports() {
                return false;
            }
        };
        importDialog.externalImports.clear();
        importDialog.setBlockOnOpen(false);
        importDialog.open();
        importDialog._file_import("exported.uri", uris);
        Ui.click(Ui.button(importDialog.getShell(), "Import"));
        assertEquals(2, manager.getNumberConnectionInfos());
        assertEquals(1002, manager.getConnectionInfo(1).getPort());
        assertTrue(manager.getConnectionInfo(0).getName().startsWith("localhost - imported on"));
        parent.dispose();
    }

    @Test
    void otherToolsConfigFilesAreImported() throws Exception {
        // The config files are written under the real user home and deleted in finally, even when
        // an assertion fails.
        Path home = java.nio.file.Paths.get(System.getProperty("user.home"));
        Path robo = home.resolve(".config/robomongo/robomongo.json");
        Path booster = home.resolve(".config/MongoBooster/app.json");
        Files.createDirectories(robo.getParent());
        Files.createDirectories(booster.getParent());
        Files.write(robo, ("{connections: [{connectionName: 'robo', serverHost: 'db1', serverPort: '27020', defaultDatabase: '',"
                + " sslEnabled: false, sshHost: 'gate', sshPort: '2222', sshUserName: 'me', sshUserPassword: 'pw', sshPrivateKey: '',"
                + " sshPassphrase: '', sshAuthMethod: 1, credentials: [{userName: 'u', userPassword: 'p', databaseName: 'admin', enabled: true}]}]}").getBytes());
        Files.write(booster, "{connections: [{name: 'booster', uri: {hosts: [{host: 'db2', port: 27021}], options: {}}}]}".getBytes());
        try {
            ConnectionManager manager = new ConnectionManager(connector);
            // Entries come back in source order, and each reports its own import source name.
            // Ports given as strings become numbers, and the first source's credential password is
            // read in.
            List<ConnectionInfo> found = manager.getConnectionsFromExternalSources();
            assertEquals(Arrays.asList("robo", "booster"), found.stream().map(ConnectionInfo::getName).collect(Collectors.toList()));
            ConnectionInfo roboInfo = found.get(0);
            assertEquals("RoboMongo", roboInfo.getImportSource().getImportSourceName());
            assertEquals(27020, roboInfo.getPort());
            assertEquals(2222, roboInfo.getSshPort());
            assertArrayEquals("p".toCharArray(), roboInfo.getUserPassword());
            ConnectionInfo boosterInfo = found.get(1);
            assertEquals("MongoBooster", boosterInfo.getImportSource().getImportSourceName());
            assertEquals("db2", boosterInfo.getServer());
            // The second source's entry has no SSH settings, so SSH stays off.
            assertFalse(boosterInfo.isUseSSH());

            // In this XML format a port inside Server wins over the Port attribute, so rs gets
            // 27100 while plain takes 27022. A user name with an empty password selects NORMAL
            // authentication.
            List<ConnectionInfo> vue = MongoVueImportSource.getInstance().processFileContent("<ArrayOfMConnection>"
                    + "<MConnection Name=\"rs\" Server=\"localhost:27100\" Port=\"27017\" Username=\"\" Password=\"\" DBType=\"Mongo\" IsPooled=\"true\" MoReadPreference=\"Primary\" SshUseTunnel=\"false\" SshHost=\"\" SshUsername=\"\" SshPass=\"\" SshPort=\"22\" SshSecurity=\"\" SshKeyFile=\"\"/>"
                    + "<MConnection Name=\"plain\" Server=\"db3\" Port=\"27022\" Username=\"u\" Password=\"\" DBType=\"Mongo\" IsPooled=\"true\" MoReadPreference=\"Primary\" SshUseTunnel=\"false\" SshHost=\"\" SshUsername=\"u\" SshPass=\"\" SshPort=\"22\" SshSecurity=\"\" SshKeyFile=\"\"/>"
                    + "<MConnection Name=\"bare\" Server=\"db4\"/>"
                    + "</ArrayOfMConnection>");
            assertEquals("localhost", vue.get(0).getServer());
            assertEquals(27100, vue.get(0).getPort());
            assertEquals(27022, vue.get(1).getPort());
            assertEquals(ConnectionInfo.AUTHENTICATION_MODES.NORMAL, vue.get(1).getAuthenticationMode());
            // an entry without the password and SSH attributes is still imported
            assertEquals("db4", vue.get(2).getServer());
            // Without a Port attribute the port falls back to 27017.
            assertEquals(27017, vue.get(2).getPort());
            // stored passwords are not imported, so a user name alone asks for a login
            ConnectionInfo secured = MongoBoosterImportSource.getInstance().processFileContent(
                    "{connections: [{name: 'secured', uri: {hosts: [{host: 'db5', port: 27023}], username: 'bob', options: {}}}]}").get(0);
            assertEquals(ConnectionInfo.AUTHENTICATION_MODES.NORMAL, secured.getAuthenticationMode());
        } finally {
            Files.delete(robo);
            Files.delete(booster);
        }
    }

    @Test
    void treeShowsDatabasesCollectionsAndStats() throws Exception {
        Connection connection = connector.connect(info("tree", 6, ""));
        Shell shell = Ui.shell();
        shell.setLayout(new org.eclipse.swt.layout.FillLayout());
        // fillPopupMenu is overridden empty so the tree can be built without a context menu.
        AbstractConnectionsTree tree = new AbstractConnectionsTree(shell) {
            @Override
            protected void fillPopupMenu() {
            }
        };
        shell.open();
        tree.getConnTreeViewer().setInput(new ArrayList<>(Arrays.asList(new ConnectionNode(connection))));
        TreeItem root = tree.getConnTree().getItem(0);
        assertTrue(root.getText().startsWith("tree"));
        // The connector lists shop before admin, but the tree shows admin first, so databases are
        // sorted by name.
        assertEquals(Arrays.asList("admin", "shop"), Arrays.stream(root.getItems()).map(TreeItem::getText).collect(Collectors.toList()));
        // Expanding to level 3 loads each database's collections, which arrive later, hence the
        // poll.
        tree.getConnTreeViewer().expandToLevel(3);
        TreeItem shop = root.getItem(1);
        assertTrue(Ui.waitFor(() -> shop.getItemCount() == 2 && "orders".equals(shop.getItem(0).getText()), 5000),
                () -> Arrays.toString(shop.getItems()));
        assertEquals("customers", shop.getItem(1).getText());

        // Stats are fetched in the background. The poll waits until they hold a size, which the
        // tooltip prints in human-readable form, and clearing removes them again.
        connection.fetchCollectionStats("shop", "orders");
        assertTrue(Ui.waitFor(() -> connection.getCollectionStats("shop", "orders") != null
                && connection.getCollectionStats("shop", "orders").getFieldValue("size") != null, 5000));
        String tip = new t3.utils.connectiontreemodel.ConnectionTreeLabelProviderWithStats().getToolTipText(shop.getItem(0).getData());
        assertTrue(tip.contains("1.00 KB"), tip);
        connection.clearCollectionStats("shop", "orders");
        assertNull(connection.getCollectionStats("shop", "orders"));
        shell.dispose();
    }

    @Test
    void coloursAreKeptAcrossAReload() {
        ConnectionInfo info = info("coloured", 7, "");
        // One colour goes on database shop and another on collection shop.orders. load() then
        // reads both back under the store's id with no explicit save.
        info.getColorStore().setColor(new RGB(1, 2, 3), "shop");
        info.getColorStore().setColor(new RGB(4, 5, 6), "shop", "orders");
        UUID id = info.getColorStoreID();
        ColoringPreferenceStore reloaded = ColoringPreferenceStore.load().get(id);
        assertNotNull(reloaded);
        assertEquals(new RGB(4, 5, 6), reloaded.getRGB("shop", "orders"));
        // A path with no colour of its own takes its nearest ancestor's. shop.customers.field gets
        // shop's colour, while admin has none and gives null.
        assertEquals(new RGB(1, 2, 3), reloaded.getRGB("shop", "customers", "field"));
        assertNull(reloaded.getRGB("admin"));
    }
}
