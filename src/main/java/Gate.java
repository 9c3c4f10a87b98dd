/*
 * Builds and runs the single window of a ticket gate, which checks codes against a local ticket
 * store held in DatabaseMarshall. That store stays null until an ignition key is accepted, either
 * by the server or, when the server gives no reply, by a local check, and nearly every handler
 * tests for null first and shows an error popup instead of acting. Redemption runs through redeem,
 * which asks Interactions.checkCode for a one-character mode prefix plus a result, then fills the
 * status line, purchaser fields, the F-key popup list (popData) and the distribution table of
 * tickets sharing the purchaser's phone. Popup rows carry a type of SEARCH, POP or REDEEM and each
 * holds an F-key slot tracked in functionLocked; searches and redemptions add rows, and clearPages
 * removes the SEARCH and REDEEM rows and frees their slots. F-keys, clicks on popup rows and the
 * arrow keys drive populateDistribution, populateSearch and the distribution selection.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ComponentInputMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Gate ticket validation GUI
 *
 * This is all of the interface. The main things are the CODE text field, the
 * REDEEM button and the DISTRIBUTION table of tickets that share a phone number.
 *
 */
public class Gate
{

/**
 * STATE
 *
 */
    private static String IGNITION_KEY;
    /**
     * Handlers read this static reference at event time rather than capturing it, so they all see
     * the marshall as soon as the ignition action assigns it.
     */
    private static DatabaseMarshall DATABASE_MARSHALL; // created once the ignition key is validated
/**
 * WINDOW AND LAYOUT VARIABLES
 *
 */
    private static JFrame frame;
    /**
     * Joined with SUBVERSION to give "v3.6.0" in the window title, both at start and on every
     * timer tick.
     */
    private static String VERSION = "v3.6";
    private static String SUBVERSION = ".0";
    private static ComponentInputMap inputMap; // function and arrow key bindings
    private static ActionMap actionMap;    // function and arrow key actions
    public static JTextField code;   // ticket code to be redeemed
    private static JTable popupTable; // function-key list of purchasers grouped by phone number
    private static JLabel ticketName; // ticket type name
    private static DistributionPanel distributionPanel; // tickets sharing the selected phone number
    private static JLabel status; // main status line -- READY, OK, DUPLICATE, ...
    private static JLabel duplicateDate; // line under status -- date of a duplicate redemption
    private static JLabel connectedTo; // red Standalone -- green online
    public static JLabel synchronizedValue; // last sync time and code counts
    private static JLabel lastBackupValue; // last backup time
    private static JLabel gateName; // name of this gate
    private static JLabel numberRedeemed; // redeemed counter
    private static JLabel p_i_addressLabel; // purchaser address
    private static JLabel p_i_cityProvLabel; // purchaser city, province
    private static JLabel p_i_postalCountryLabel; // purchaser postal code, country
    private static JLabel preliminaryLabel; // caption -- "<code>'s status:"
    private static JLabel redeemedStatus; // status of ticket -- green VALID red REDEEMED
    private static JTextField referenceNumber; // search field -- reference number
    private static JTextField purchaserName; // search field -- purchaser name
    private static JTextField phone; // search field -- phone
    private static JTextField email; // search field -- email
    private static JButton goButton; // submits the ignition key
    private static JPasswordField ignitionKey; // ignition key
    private static JButton clearPagesButton; // clear text fields and tables
    private static JButton searchButton; // search tickets
    private static JButton redeemButton; // redeem ticket
    private static JButton syncButton; // full sync
    private static JButton serverTestButton; // test server connection
    private static JButton emptyButton; // empty database
    private static JButton backupButton; // create backup
    private static JButton restoreButton; // restore backup
    /**
     * Ticket names longer than 40 characters get this 18-point font and shorter ones the 25-point
     * font, so long names still fit the 600-pixel label.
     */
    private static Font ticketNameFont;
    private static Font ticketNameFontBig;

/**
 * COLORS
 *
 */
    public static Color COL1 = new Color(51, 51, 51); // DARK GREY -- popup row -- SEARCH
    public static Color COL2 = new Color(255, 0, 0);  // RED        -- popup row -- POP
    public static Color COL3 = new Color(0, 0, 204);  // BLUE       -- popup row -- REDEEM
    public static Color SEL1 = new Color(130, 192, 255); // popup row - selection background

/**
 * MAIN METHOD
 *
 *
 * @param args
 */
    public static void main(String[] args)
    {
        // load database functions
        System.loadLibrary("GATE_Database");
        // Every component built by create_Screen sees this null, so the distribution panel starts
        // with no marshall and receives one later through setMarshall.
        DATABASE_MARSHALL = null;

        // The title set here is replaced within a second by the title timer built in
        // create_Screen.
        frame = new JFrame("Gate " + VERSION + SUBVERSION + "                  www.ticketdesk.example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);

        int width = 1000;
        int height = 720;

        // pack makes the frame displayable so getInsets returns the real border sizes; the frame
        // is then sized to 1000 by 720 of content plus those borders.
        frame.pack();
        Insets fI = frame.getInsets();
        frame.setSize(width + fI.right + fI.left, height + fI.top + fI.bottom);
	Dimension sD = Toolkit.getDefaultToolkit().getScreenSize();
	// Centring uses the content size, not the bordered size: on a 1920 by 1080 screen the corner
	// lands at (460, 180).
	frame.setLocation((sD.width - width) / 2, (sD.height - height) / 2);

        // The whole screen is built before the frame is shown, since every component is placed by
        // absolute coordinates and the frame cannot be resized.
        create_Screen();

        frame.setVisible(true);
        frame.toFront();
    } // END MAIN

/**
 * LOAD & CREATE ALL GUI ELEMENTS
 *
 *
 */
    private static void create_Screen()
    {
        // BUTTONS DEFINTIONS
        ImageIcon search_over = new ImageIcon("G/buttons/Search_over.gif");
        // Icons load from a G/buttons folder relative to the working directory; a missing file
        // gives an icon with no image rather than an exception, so the button just shows blank.
        ImageIcon search_regular = new ImageIcon("G/buttons/Search_regular.gif");
        ImageIcon back_click = new ImageIcon("G/buttons/back_click.gif");
        ImageIcon back_over = new ImageIcon("G/buttons/back_over.gif");
        ImageIcon back_regular = new ImageIcon("G/buttons/back_regular.gif");
        ImageIcon backup_click = new ImageIcon("G/buttons/backup_click.gif");
        ImageIcon backup_over = new ImageIcon("G/buttons/Backup_over.gif");
        ImageIcon backup_regular = new ImageIcon("G/buttons/Backup_regular.gif");
        ImageIcon backup_pressed = new ImageIcon("G/buttons/Backup_pressed.gif");
        ImageIcon clear_click = new ImageIcon("G/buttons/Clear_click.gif");
        ImageIcon clear_over = new ImageIcon("G/buttons/Clear_over.gif");
        ImageIcon clear_regular = new ImageIcon("G/buttons/Clear_regular.gif");
        ImageIcon empty_click = new ImageIcon("G/buttons/Empty_click.gif");
        ImageIcon empty_over = new ImageIcon("G/buttons/Empty_over.gif");
        ImageIcon empty_regular = new ImageIcon("G/buttons/Empty_regular.gif");
        ImageIcon empty_pressed = new ImageIcon("G/buttons/Empty_pressed.gif");
        ImageIcon forward_click = new ImageIcon("G/buttons/forward_click.gif");
        ImageIcon forward_over = new ImageIcon("G/buttons/forward_over.gif");
        ImageIcon forward_regular = new ImageIcon("G/buttons/forward_regular.gif");
        ImageIcon go_click = new ImageIcon("G/buttons/Go_click.gif");
        ImageIcon go_over = new ImageIcon("G/buttons/Go_over.gif");
        ImageIcon go_pressed = new ImageIcon("G/buttons/Go_pressed.gif");
        ImageIcon go_regular = new ImageIcon("G/buttons/Go_regular.gif");
        ImageIcon redeem_click = new ImageIcon("G/buttons/Redeem_click.gif");
        ImageIcon redeem_over = new ImageIcon("G/buttons/Redeem_over.gif");
        ImageIcon redeem_regular = new ImageIcon("G/buttons/Redeem_regular.gif");
        ImageIcon restore_click = new ImageIcon("G/buttons/Restore_click.gif");
        ImageIcon restore_over = new ImageIcon("G/buttons/Restore_over.gif");
        ImageIcon restore_regular = new ImageIcon("G/buttons/Restore_regular.gif");
        ImageIcon restore_pressed = new ImageIcon("G/buttons/Restore_pressed.gif");
        ImageIcon search_click = new ImageIcon("G/buttons/Search_click.gif");
        ImageIcon serverTest = new ImageIcon("G/buttons/ServerTest.gif");
        ImageIcon serverTest_click = new ImageIcon("G/buttons/ServerTest_click.gif");
        ImageIcon serverTest_over = new ImageIcon("G/buttons/ServerTest_over.gif");
        ImageIcon serverTest_regular = new ImageIcon("G/buttons/ServerTest_regular.gif");
        ImageIcon serverTest_pressed = new ImageIcon("G/buttons/ServerTest_pressed.gif");
        ImageIcon sync_click = new ImageIcon("G/buttons/Sync_click.gif");
        ImageIcon sync_over = new ImageIcon("G/buttons/Sync_over.gif");
        ImageIcon sync_regular = new ImageIcon("G/buttons/Sync_regular.gif");
        ImageIcon sync_pressed = new ImageIcon("G/buttons/Sync_pressed.gif");

        // MENU BAR ITEM
        JMenuItem operationalModeLive = new JRadioButtonMenuItem("Live");
        // Declared here, before the listeners, so the ignition action can select one of them from
        // the stored OPERATIONAL_MODE and the Standalone action can fall back to Live.
        JMenuItem operationalModeStandalone = new JRadioButtonMenuItem("Standalone");

        // LISTENER DEFINTIONS
        ActionListener searchAction = null; // search for more codes for this table/ ticket
        // All three start null and are assigned further down, once every button and field they
        // touch exists.
        ActionListener redeemAction = null; // redeem for this code (aka this ticket)
        ActionListener ignitionAction = null; // initialize database

/**
 * DATA HOLDERS
 *
 */

        // read-only model over DATABASE_MARSHALL.popData
        final AbstractTableModel popModel = new AbstractTableModel() {
            // row layout
                //0 f-key number
                //1 name string
                //2 phone string
                //3 number of tickets with this phone
                //4 font color type ********************************** "SEARCH" "POP" "REDEEM"
            int cols = 4;


            // Only four columns are exposed; the fifth entry of each row, its type, stays hidden
            // from the table and is read directly by prepareRenderer to pick the colour.
            @Override public int getColumnCount() { return cols; }
            // Reports zero rows before ignition, so the empty table can paint without a marshall.
            @Override public int getRowCount() { if (DATABASE_MARSHALL == null) { return 0; } return DATABASE_MARSHALL.popData.size(); }
            // Rows are the live String arrays in popData, so changing an entry in place (as the
            // search and redeem code do with the count) shows on the next repaint; a row past the
            // end returns null instead of throwing.
            @Override public Object getValueAt(int row, int col) { if (row >= DATABASE_MARSHALL.popData.size()) { return null; } return DATABASE_MARSHALL.popData.get(row)[col]; }
            // These header names are what getColumn looks up below when fixing widths, so renaming
            // a column here means renaming it there too.
            @Override public String getColumnName(int col) { if (col == 0) { return "F"; } else if (col == 1) { return "Name"; } else if (col == 2) { return "Phone"; } else if (col == 3) { return "#"; } return ""; }
        };

/**
 * MISC TABLES
 *
 */
        popupTable = new JTable(popModel)
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Acts only on the final event of a change and only while some row is selected;
                // getMinSelectionIndex is -1 when the selection is empty.
                if (!e.getValueIsAdjusting() &&  ((DefaultListSelectionModel)e.getSource()).getMinSelectionIndex() >= 0)
                {
                    // Column 0 holds the F-key label such as "F3", the same string the F3 key
                    // binding passes, so clicking a row and pressing its F-key load the same
                    // distribution.
                    populateDistribution ( (String) getValueAt( ((DefaultListSelectionModel)e.getSource()).getMinSelectionIndex(), 0) );
                }
                // The superclass call runs after populateDistribution so the table still repaints
                // the new selection.
                super.valueChanged(e);
                // Focus goes back to the code field after each selection change so the next typed
                // code lands there and not in the table.
                code.requestFocus();
            } // END OF VALUE CHANGED

            @Override
            public Class getColumnClass(int column)
            {
                // Every cell value is a String, so row 0 decides the renderer class for the whole
                // column; with no rows there is nothing to read and null is returned.
                if (getValueAt(0, column) != null) { return getValueAt(0, column).getClass(); }
		return null;
            } // END OF GET COLUMN CLASS

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
            {
                Component c = super.prepareRenderer(renderer, row, column);
                // Skips colouring for a row index the model no longer has in popData.
                if ( DATABASE_MARSHALL.popData.size() > row )
                {
                    int selected = getSelectedRow();
                    JComponent com = (JComponent) c;
                    // Only the selected row is painted opaque so the SEL1 background shows; other
                    // rows stay transparent over the background image.
                    if (row != selected) { com.setOpaque(false); } else { com.setOpaque(true); }
                    // A cell whose background already equals the selection background keeps the
                    // renderer's selection foreground; every other cell is coloured by its row
                    // type.
                    if ( !c.getBackground().equals(getSelectionBackground()) )
                    {
                        String type = DATABASE_MARSHALL.popData.get(row)[4]; // row type decides the colour
                        // SEARCH rows are dark grey, POP rows red and REDEEM rows blue; any other
                        // type keeps the renderer's default foreground.
                        if ( type.equals("SEARCH") ) { c.setForeground(COL1); } else if ( type.equals("POP") ) { c.setForeground(COL2); } else if ( type.equals("REDEEM") ){ c.setForeground(COL3); }
                    }
                }

                return c;
            } // END OF PREPARE RENDERER
        }; // END OF POPUP TABLE

        // make columns with fixed text appropriate widths
        popupTable.getColumn("F").setPreferredWidth(30);
        popupTable.getColumn("F").setMaxWidth(30);
        popupTable.getColumn("F").setMinWidth(30);
        popupTable.getColumn("Name").setPreferredWidth(140);
        popupTable.getColumn("Name").setMaxWidth(140);
        popupTable.getColumn("Name").setMinWidth(140);
        popupTable.getColumn("Phone").setPreferredWidth(100);
        popupTable.getColumn("Phone").setMaxWidth(100);
        popupTable.getColumn("Phone").setMinWidth(100);
        popupTable.getColumn("#").setPreferredWidth(30);
        popupTable.getColumn("#").setMaxWidth(30);
        popupTable.getColumn("#").setMinWidth(30);

        popupTable.getTableHeader().setOpaque(false);
        popupTable.getTableHeader().setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        popupTable.getTableHeader().setVisible(false);
        // Hiding the header alone still leaves its space in the scroll pane; a zero preferred size
        // removes that space as well.
        popupTable.getTableHeader().setPreferredSize(new Dimension(0, 0));
        popupTable.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        popupTable.setOpaque(false);
        popupTable.setRowHeight(20);
        popupTable.setSelectionBackground(SEL1);

        JScrollPane popupScrollpane = new JScrollPane(popupTable);
        // Placed by absolute coordinates because the containing panel has a null layout.
        popupScrollpane.setBounds(669, 75, 300, 300);
        popupScrollpane.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        popupScrollpane.getViewport().setOpaque(false);
        popupScrollpane.setOpaque(false);

        // DATABASE_MARSHALL is still null here; the ignition action later hands the new marshall
        // to this panel through setMarshall.
        distributionPanel = new DistributionPanel(DATABASE_MARSHALL);
        distributionPanel.setBounds(669, 405, 300, 260);
        distributionPanel.setOpaque(false);

        // One format serves the title clock, the sync and backup labels and the LAST_SYNC and
        // LAST_BACKUP preferences, so stored values read back identically at the next ignition.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A Swing Timer fires on the event dispatch thread, so the listener may set the frame
        // title directly; it runs every 1000 ms from now until the program exits.
        Timer windowTitleTimer = new Timer(1000, new ActionListener()
        {
            Date dat;
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                dat = new Date();
                // Before ignition there are no gate preferences to read, so the title shows only
                // the version, site text and clock.
                if (DATABASE_MARSHALL != null)
                {
                    frame.setTitle("Gate " + VERSION + SUBVERSION + "                  www.ticketdesk.example                  " + simpleDateFormat.format(dat) + "                   Gate " + DATABASE_MARSHALL.getPreference("GATE_NUMBER") + ": " + DATABASE_MARSHALL.getPreference("GATE_NAME"));
                }
                else
                {
                    frame.setTitle("Gate " + VERSION + SUBVERSION + "                  www.ticketdesk.example                  " + simpleDateFormat.format(dat));
                }
            }
        });
        windowTitleTimer.start();

/**
 * MISC LABELS
 *
 */
        ticketName = new JLabel ("  ", SwingConstants.CENTER);
        ticketNameFont = new Font(null, Font.BOLD, 18);
        ticketNameFontBig = new Font(null, Font.BOLD, 25);
        ticketName.setFont(ticketNameFont);
        ticketName.setBounds(20, 180, 600, 25);

        // The status label opens with a prompt for the ignition key; every later handler rewrites
        // its text and colour to report the outcome of the last action.
        status = new JLabel (" ENTER IGNITION KEY ", SwingConstants.CENTER);
        Font statusFont = new Font(null, Font.BOLD, 45);
        status.setForeground(Color.ORANGE);
        status.setFont(statusFont);
        status.setBounds(20, 202, 600, 50);

        duplicateDate = new JLabel(" ");
        Font duplicateDateFont = new Font(null, Font.BOLD, 10);
        duplicateDate.setFont(duplicateDateFont);
        duplicateDate.setBounds(20, 255, 300, 25);

        // Stays blank until ignition, a server test or a mode change writes the online or
        // Standalone text.
        connectedTo = new JLabel(" ");
        Font connectedToFont = new Font(null, Font.BOLD, 11);
        connectedTo.setFont(connectedToFont);
        connectedTo.setForeground(Color.RED);
        connectedTo.setBounds(110, 496, 90, 20);

        synchronizedValue = new JLabel("  ");
        Font synchronizedValueFont = new Font(null, Font.BOLD, 11);
        synchronizedValue.setFont(synchronizedValueFont);
        synchronizedValue.setBounds(110, 515, 220, 20);

        lastBackupValue = new JLabel("  ");
        Font lastBackupValueFont = new Font(null, Font.BOLD, 11);
        lastBackupValue.setFont(lastBackupValueFont);
        lastBackupValue.setBounds(110, 538, 110, 20);

        gateName = new JLabel("  ");
        Font gateNameFont = new Font(null, Font.BOLD, 11);
        gateName.setFont(gateNameFont);
        gateName.setBounds(110, 559, 150, 20);

        numberRedeemed = new JLabel("  ");
        Font numberRedeemedFont = new Font(null, Font.BOLD, 14);
        numberRedeemed.setFont(numberRedeemedFont);
        numberRedeemed.setBounds(110, 580, 85, 20);

        p_i_addressLabel = new JLabel("  ");
        Font p_i_addressLabelFont = new Font(null, Font.BOLD, 12);
        p_i_addressLabel.setFont(p_i_addressLabelFont);
        p_i_addressLabel.setBounds(385, 490, 230, 20);
        p_i_cityProvLabel = new JLabel("  ");
        Font p_i_cityProvLabelFont = new Font(null, Font.BOLD, 12);
        p_i_cityProvLabel.setFont(p_i_cityProvLabelFont);
        p_i_cityProvLabel.setBounds(385, 510, 230, 20);
        p_i_postalCountryLabel = new JLabel("  ");
        Font p_i_postalCountryLabelFont = new Font(null, Font.BOLD, 12);
        p_i_postalCountryLabel.setFont(p_i_postalCountryLabelFont);
        p_i_postalCountryLabel.setBounds(385, 530, 230, 20);
        preliminaryLabel = new JLabel (" ", SwingConstants.CENTER);
        Font preliminaryLabelFont = new Font(null, Font.BOLD, 12);
        preliminaryLabel.setFont(preliminaryLabelFont);
        preliminaryLabel.setBounds(385, 550, 230, 20);

        redeemedStatus = new JLabel (" ", SwingConstants.CENTER);
        Font redeemedStatusFont = new Font(null, Font.BOLD, 35);
        redeemedStatus.setFont(redeemedStatusFont);
        redeemedStatus.setBounds(385, 560, 230, 50);

        // text fields
        referenceNumber = new JTextField(20);
        purchaserName = new JTextField(50);
        phone = new JTextField(20);
        email = new JTextField(50);
        // The code field is where ticket codes are typed; Enter in it triggers the same redeem
        // listener as the Redeem button.
        code = new JTextField(20);

        Font codeFont = new Font(null, Font.BOLD, 35);
        code.setFont(codeFont);
        code.setBounds(20, 373, 240, 50);
        // Transparent and borderless so the field appears drawn on the background artwork behind
        // it.
        code.setOpaque(false);
        code.setFocusable(true);
        code.setBorder(null);

        Font referenceNumberFont = new Font(null, Font.BOLD, 12);
        referenceNumber.setFont(referenceNumberFont);
        referenceNumber.setBounds(456, 326, 91, 21);
        referenceNumber.setBorder(null);
        referenceNumber.setOpaque(false);

        Font purchaserNameFont = new Font(null, Font.BOLD, 12);
        purchaserName.setFont(purchaserNameFont);
        purchaserName.setBounds(456, 364, 157, 21);
        purchaserName.setBorder(null);
        purchaserName.setOpaque(false);

        Font phoneFont = new Font(null, Font.BOLD, 12);
        phone.setFont(phoneFont);
        phone.setBounds(456, 402, 157, 21);
        phone.setBorder(null);
        phone.setOpaque(false);

        Font emailFont = new Font(null, Font.BOLD, 10);
        email.setFont(emailFont);
        email.setBounds(456, 440, 157, 21);
        email.setBorder(null);
        email.setOpaque(false);

        goButton = new JButton(go_regular);
        ignitionKey = new JPasswordField(20);

        Font ignitionFont = new Font(null, Font.BOLD, 15);
        ignitionKey.setFont(ignitionFont);
        // Characters of the key are echoed as asterisks.
        ignitionKey.setEchoChar('*');
        ignitionKey.setOpaque(false);
        ignitionKey.setBounds(516, 644, 58, 30);
        ignitionKey.setBorder(null);

        goButton.setBounds(594, 642, 43, 38);
        goButton.setBorder(null);
        goButton.setContentAreaFilled(false);
        goButton.setRolloverEnabled(true);
        goButton.setRolloverIcon(go_over);
        goButton.setPressedIcon(go_click);
        // The disabled icon matters because the ignition action disables Go once a key is
        // accepted.
        goButton.setDisabledIcon(go_pressed);
        goButton.setDisabledSelectedIcon(go_pressed);
        goButton.setOpaque(false);

        redeemButton = new JButton(redeem_regular);
        redeemButton.setBounds(285, 394, 68, 34);
        redeemButton.setBorder(null);
        redeemButton.setContentAreaFilled(false);
        redeemButton.setRolloverEnabled(true);
        redeemButton.setRolloverIcon(redeem_over);
        redeemButton.setPressedIcon(redeem_click);

        syncButton = new JButton(sync_regular);
        // Full sync needs the marshall and the ignition key string, both set only by a successful
        // ignition.
        syncButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (DATABASE_MARSHALL != null)
                {
                    // fullSync reports success as a boolean; only on success are the sync time and
                    // code counts refreshed.
                    boolean valid = Interactions.fullSync(IGNITION_KEY, DATABASE_MARSHALL);
                    if (valid == false)
                    {
                        status.setText(" SYNC FAILED ");
                        status.setForeground(Color.RED);
                    }
                    else
                    {
                        status.setText(" SYNC COMPLETE ");
                        status.setForeground(Color.ORANGE);
                        Date syncDate = new Date();
                        String codes_count = DATABASE_MARSHALL.getPreference("CODES_COUNT");
                        String server_codes_count = DATABASE_MARSHALL.getPreference("SERVER_CODES_COUNT");
                        // The label reads as the sync time, then local count / server count from
                        // the CODES_COUNT and SERVER_CODES_COUNT preferences.
                        synchronizedValue.setText(simpleDateFormat.format(syncDate) + ",      " + codes_count + " / " + server_codes_count);
                        // Storing LAST_SYNC lets the ignition action restore the same label text
                        // at the next start.
                        DATABASE_MARSHALL.setPreference("LAST_SYNC", simpleDateFormat.format(syncDate));
                    }
                    code.requestFocus();
                }
                else
                {
                    new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not validate a ticket without a valid ignition key.", 2);
                    code.setText("");
                }
            }
        });
        syncButton.setBounds(16, 642, 68, 38);
        syncButton.setBorder(null);
        syncButton.setContentAreaFilled(false);
        syncButton.setRolloverEnabled(true);
        syncButton.setRolloverIcon(sync_over);
        syncButton.setPressedIcon(sync_pressed);
        syncButton.setSelectedIcon(sync_click);

        serverTestButton = new JButton(serverTest);
        serverTestButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // The server test runs even before ignition, because it needs neither the key nor
                // the marshall.
                boolean test = Interactions.testServer("PRIMARY");
                if (test)
                {
                    if (DATABASE_MARSHALL != null)
                    {
                        String operationalMode = DATABASE_MARSHALL.getPreference("OPERATIONAL_MODE");
                        // On success the label turns to the online text only when the stored mode
                        // is ONLINE, and on failure to Standalone only when the mode is
                        // STANDALONE, so the label never contradicts the chosen mode.
                        if (operationalMode.equals("ONLINE"))
                        {
                            connectedTo.setText(" TicketDesk ");
                            connectedTo.setForeground(Color.GREEN);
                        }
                    }
                    status.setText(" VALID CONNECTION ");
                    status.setForeground(Color.ORANGE);
                }
                else
                {
                    if (DATABASE_MARSHALL != null)
                    {
                        String operationalMode = DATABASE_MARSHALL.getPreference("OPERATIONAL_MODE");
                        if (operationalMode.equals("STANDALONE"))
                        {
                            connectedTo.setText(" Standalone ");
                            connectedTo.setForeground(Color.RED);
                        }
                    }
                    status.setText(" FAILED CONNECTION ");
                    status.setForeground(Color.RED);
                }
                code.requestFocus();
            }
        });
        serverTestButton.setBounds(106, 642, 88, 38);
        serverTestButton.setBorder(null);
        serverTestButton.setContentAreaFilled(false);
        serverTestButton.setRolloverEnabled(true);
        serverTestButton.setRolloverIcon(serverTest_over);
        serverTestButton.setPressedIcon(serverTest_pressed);
        serverTestButton.setSelectedIcon(serverTest_click);

        emptyButton = new JButton(empty_regular);
        emptyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (DATABASE_MARSHALL != null)
                {
                    // This handler removes nothing itself; it opens a type-1 PopUp and hands it
                    // the marshall and status label, and the emptying is left to that popup.
                    new PopUp("Acknowledge", "Please Acknowledge: By pressing OK you understand that you are removing all data from this gate. Data can NOT be recovered. No pending tickets will be transmitted to the server.", 1, DATABASE_MARSHALL, status);
                }
                else
                {
                    new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not empty the database without a valid ignition key.", 2);
                }
            }
        });
        emptyButton.setBounds(218, 642, 68, 38);
        emptyButton.setBorder(null);
        emptyButton.setContentAreaFilled(false);
        emptyButton.setRolloverEnabled(true);
        emptyButton.setRolloverIcon(empty_over);
        emptyButton.setSelectedIcon(empty_click);
        emptyButton.setPressedIcon(empty_pressed);

        backupButton = new JButton(backup_regular);
        backupButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (DATABASE_MARSHALL != null)
                {
                    // The backup time is shown in the label and saved as LAST_BACKUP in the same
                    // format, so the label matches after the next ignition.
                    DATABASE_MARSHALL.createBackup();
                    Date date = new Date();
                    new PopUp("Finished", "Finished: A backup was successfully created on " + date.toString() + ".", 2);
                    status.setText(" BACKUP COMPLETE ");
                    status.setForeground(Color.ORANGE);
                    lastBackupValue.setText(simpleDateFormat.format(date));
                    DATABASE_MARSHALL.setPreference("LAST_BACKUP", simpleDateFormat.format(date));
                }
                else
                {
                    new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not create a backup without a valid ignition key.", 2);
                }
            }
        });
        backupButton.setBounds(312, 642, 68, 38);
        backupButton.setBorder(null);
        backupButton.setContentAreaFilled(false);
        backupButton.setRolloverEnabled(true);
        backupButton.setRolloverIcon(backup_over);
        backupButton.setPressedIcon(backup_pressed);
        backupButton.setSelectedIcon(backup_click);

        restoreButton = new JButton(restore_regular);
        restoreButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (DATABASE_MARSHALL != null)
                {
                    // restore returns false in the case the error popup describes, when no backup
                    // exists, and the data is then left as it was.
                    if (DATABASE_MARSHALL.restore())
                    {
                        Date date = new Date();
                        new PopUp("Finished", "Finished: The data was successfully restored on " + date.toString() + ".", 2);
                        status.setText(" RESTORE COMPLETE ");
                        status.setForeground(Color.ORANGE);
                    }
                    else
                    {
                        new PopUp("ERROR", "ERROR: There is no backup to restore. The data was left as it is.", 2);
                        status.setText(" RESTORE FAILED ");
                        status.setForeground(Color.RED);
                    }
                }
                else
                {
                    new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not restore the data without a valid ignition key.", 2);
                }
            }
        });
        restoreButton.setBounds(400, 642, 68, 38);
        restoreButton.setBorder(null);
        restoreButton.setContentAreaFilled(false);
        restoreButton.setRolloverEnabled(true);
        restoreButton.setRolloverIcon(restore_over);
        restoreButton.setPressedIcon(restore_pressed);
        restoreButton.setSelectedIcon(restore_click);

        clearPagesButton = new JButton(clear_regular);
        clearPagesButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Clear resets all fields and removes search and redeem popups, but keeps POP
                // rows.
                clearPages();
            }
        });
        clearPagesButton.setBounds(285, 345, 68, 34);
        clearPagesButton.setBorder(null);
        clearPagesButton.setContentAreaFilled(false);
        clearPagesButton.setRolloverEnabled(true);
        clearPagesButton.setRolloverIcon(clear_over);
        clearPagesButton.setPressedIcon(clear_click);

        searchButton = new JButton(search_regular);
        searchButton.setBounds(553, 324, 60, 28);
        searchButton.setBorder(null);
        searchButton.setContentAreaFilled(false);
        searchButton.setRolloverEnabled(true);
        searchButton.setRolloverIcon(search_over);
        searchButton.setPressedIcon(search_click);

        // all buttons set. Back to text fields
        redeemAction = new ActionListener() // shared by the code field and the redeem button
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // The raw text is passed on; redeem upper-cases it before checking.
                String cod = code.getText();
                redeem(cod);
            }
        };

        ignitionAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Once a key is accepted the field is read-only and Go is disabled, so Enter in the
                // field does nothing either.
                if (!ignitionKey.isEditable()) { return; }
                // An empty key field takes the else branch: the bad-ignition sound plays and the
                // status reads invalid.
                if (ignitionKey.getPassword().length > 0) // code available
                {
                    char[] pass = ignitionKey.getPassword();
                    // The encryption key is set from the raw characters before any server or local
                    // check, so it is in place even if the key is then rejected.
                    Encryption.setKey(pass);

                    String temp_key = "";
                    // Builds the key string one character at a time; the characters a, b, c give
                    // "abc".
                    for (int index = 0; index < pass.length; index++) { temp_key = temp_key + pass[index]; }
                    IGNITION_KEY = temp_key;

                    // A null reply means the server gave no answer. The key is then checked locally,
                    // and a local pass counts as standalone.
                    String ignitionReply = Interactions.sendIgnitionKey(IGNITION_KEY);
                    // standal becomes true only when the server gave no reply and the local check
                    // passed; it decides the connection label further down.
                    boolean standal = false;
                    if ( ignitionReply == null )
                    {
                        standal = DatabaseMarshall.checkIgnitionKey(IGNITION_KEY);
                        // A placeholder reply lets a local pass through the same non-empty test as
                        // a server answer.
                        if (standal) { ignitionReply = "this is a valid ignition key"; }
                    }
                    // Any non-empty reply is accepted, including one that starts with EXPIRED; an
                    // empty or null reply falls to the invalid branch.
                    if (ignitionReply != null && ignitionReply.length() > 0)
                    {
                        System.out.println("Ignition Key Validated");
                        System.out.println("Loading Data...");

                        // The ignition sound plays on a SwingWorker background thread so the event
                        // thread carries on updating the window.
                        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
                        {
                            public Void doInBackground()
                            {
                                Interactions.playIgnition();
                                return null;
                            }
                        };
                        worker.execute();

                        status.setText(" IGNITION KEY VALID ");
                        status.setForeground(Color.ORANGE);

                        // Locking the field and disabling Go makes ignition a one-time step; the
                        // early return at the top of this listener depends on the field being
                        // non-editable.
                        ignitionKey.setEditable(false);
                        goButton.setEnabled(false);
                        ignitionKey.setForeground(Color.GREEN);

                        // The marshall is created only now and receives the popup table and
                        // distribution panel so it can refresh them itself.
                        DATABASE_MARSHALL = new DatabaseMarshall(4575, DatabaseMarshall.ONLINE, IGNITION_KEY, popupTable, distributionPanel);
                        // The panel was built while DATABASE_MARSHALL was null, so it needs the
                        // new marshall before any distribution update.
                        distributionPanel.setMarshall(DATABASE_MARSHALL);

                        DATABASE_MARSHALL.setPreference("IGNITION_KEY", IGNITION_KEY);
                        // The reply is trimmed and upper-cased before the test, so "  expired key"
                        // becomes "EXPIRED KEY" and counts as expired; the stored codes are then
                        // emptied.
                        if (ignitionReply.trim().toUpperCase().indexOf("EXPIRED") == 0)
                        {
                            DATABASE_MARSHALL.setPreference("IGNITION_EXPIRED", "YES");
                            DATABASE_MARSHALL.emptyCodes();
                        }
                        else { DATABASE_MARSHALL.setPreference("IGNITION_EXPIRED", "NO"); }

                        // Standalone is shown only when acceptance came from the local check; a
                        // server reply gives the online label.
                        if (standal)
                        {
                            connectedTo.setText(" Standalone ");
                            connectedTo.setForeground(Color.RED);
                        }
                        else
                        {
                            connectedTo.setText(" TicketDesk ");
                            connectedTo.setForeground(Color.GREEN);
                        }

                        // submit pending redemptions and load preferences
                        Interactions.submitPending(IGNITION_KEY, DATABASE_MARSHALL);

                        String syncPref = DATABASE_MARSHALL.getPreference("LAST_SYNC");
                        String codes_count = DATABASE_MARSHALL.getPreference("CODES_COUNT");
                        String server_codes_count = DATABASE_MARSHALL.getPreference("SERVER_CODES_COUNT");
                        // Same layout as the sync button writes: last sync time, then local count
                        // / server count.
                        synchronizedValue.setText(syncPref + ",      " + codes_count + " / " + server_codes_count);

                        String backupPref = DATABASE_MARSHALL.getPreference("LAST_BACKUP");
                        lastBackupValue.setText(backupPref);
                        String pref = DATABASE_MARSHALL.getPreference("GATE_NAME");
                        gateName.setText(pref);
                        pref = DATABASE_MARSHALL.getPreference("REDEEMED");
                        numberRedeemed.setText(pref);
                        System.out.println("Loading Data Completed");

                        // Any stored mode other than ONLINE selects the Standalone menu item.
                        pref = DATABASE_MARSHALL.getPreference("OPERATIONAL_MODE");
                        if (pref.equals("ONLINE"))
                        {
                            operationalModeLive.setSelected(true);
                            operationalModeStandalone.setSelected(false);
                        }
                        else
                        {
                            operationalModeLive.setSelected(false);
                            operationalModeStandalone.setSelected(true);
                        }
                        code.requestFocus();
                    }
                    else
                    {
                        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
                        {
                            public Void doInBackground()
                            {
                                Interactions.playBadIgnition();
                                return null;
                            }
                        };
                        worker.execute(); // play sound off the calling thread

                        status.setText(" IGNITION KEY INVALID ");
                        status.setForeground(Color.RED);
                    }
                }
                else
                {
                    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
                    {
                        public Void doInBackground()
                        {
                            Interactions.playBadIgnition();
                            return null;
                        }
                    };
                    worker.execute(); // play sound off the calling thread

                    status.setText(" IGNITION KEY INVALID ");
                    status.setForeground(Color.RED);
                }
            }
        };

        // search listener shared by the four search fields; adds popups for matching phone numbers
        searchAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (DATABASE_MARSHALL != null)
                {
                    // Clearing showingTickets and updating the panel empties the distribution
                    // table before the new search fills the popups.
                    DATABASE_MARSHALL.showingTickets.removeAllElements();
                    DATABASE_MARSHALL.DISTRIBUTION_PANEL.update();

                    code.setText("");
                    ticketName.setText("");
                    preliminaryLabel.setText("");
                    p_i_addressLabel.setText("  ");
                    p_i_cityProvLabel.setText("  ");
                    p_i_postalCountryLabel.setText("  ");
                    redeemedStatus.setText("  ");

                    // get list of matching tickets
                    // The phone search field is reduced to digits first, so typed brackets and
                    // dashes don't affect the match.
                    int[] temp_tick_posit = DATABASE_MARSHALL.findTickets(referenceNumber.getText(), purchaserName.getText(), DatabaseMarshall.includeJustDigits(phone.getText()), email.getText());
                    // Old SEARCH rows are removed back to front so removing one doesn't shift rows
                    // not yet visited; each frees its slot, so "F3" parses to 3 and unlocks
                    // functionLocked[2].
                    for (int i = DATABASE_MARSHALL.popData.size()-1; i >= 0; i--)
                    {
                        if ( DATABASE_MARSHALL.popData.get(i)[4].equals("SEARCH") )
                        {
                            int fkey = Integer.parseInt( DATABASE_MARSHALL.popData.get(i)[0].substring(1) );
                            DATABASE_MARSHALL.functionLocked[fkey-1] = false;
                            DATABASE_MARSHALL.popData.remove(i);
                        }
                    }
                    // Only one popup per distinct phone is made, however many matching tickets
                    // share it.
                    Vector <String> already_seen_phone = new Vector<String>();
                    for (int j = 0; j < temp_tick_posit.length; j++)
                    {
                        TicketRecord cur_tick = DATABASE_MARSHALL.getTicket(temp_tick_posit[j]);
                        if ( !already_seen_phone.contains(cur_tick.PHONE) )
                        {
                            already_seen_phone.add(cur_tick.PHONE);
                            // A second lookup by phone alone counts every ticket with that number,
                            // which becomes the # column.
                            int[] matching_phone_posit = DATABASE_MARSHALL.findTickets("", "", cur_tick.PHONE, "");
                            if (matching_phone_posit.length > 0)
                            {
                                boolean found = false;
                                // If a POP or REDEEM row already shows this phone, its count is
                                // updated in place instead of adding a second row.
                                for (int i = 0; i < DATABASE_MARSHALL.popData.size(); i++)
                                {
                                    if ( DatabaseMarshall.includeJustDigits(DATABASE_MARSHALL.popData.get(i)[2]).equals(cur_tick.PHONE) )
                                    {
                                        DATABASE_MARSHALL.popData.get(i)[3] = "" + matching_phone_posit.length;
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                {
                                    String[] record = new String[5];
                                    //0 f-key number
                                    //1 name string
                                    //2 phone string
                                    //3 number of tickets with this phone
                                    //4 row type -- SEARCH   ****************************
                                    int fkey = 0;
                                    boolean got_fkey = false;
                                    // Takes the lowest free slot: slot index i becomes key F(i+1),
                                    // so a free index 0 gives "F1".
                                    for (int i = 0; i < DATABASE_MARSHALL.functionLocked.length; i++)
                                    {
                                        if ( !DATABASE_MARSHALL.functionLocked[i] )
                                        {
                                            DATABASE_MARSHALL.functionLocked[i] = true;
                                            got_fkey = true;
                                            fkey = i+1;
                                            break;
                                        }
                                    }
                                    if (got_fkey)
                                    {
                                        record[0] = "F" + fkey;
                                        record[1] = cur_tick.NAME;
                                        record[2] = cur_tick.PHONE;
                                        // Ten digits are shown as (123)-456-7890; other lengths of
                                        // three or more as "(123)-" plus the rest, and shorter
                                        // numbers unformatted.
                                        if (cur_tick.PHONE.length() == 10) { record[2] = "(" + cur_tick.PHONE.substring(0,3) + ")-" + cur_tick.PHONE.substring(3,6) + "-" + cur_tick.PHONE.substring(6); }
                                        else if (cur_tick.PHONE.length() >= 3) { record[2] = "(" + cur_tick.PHONE.substring(0,3) + ")-" + cur_tick.PHONE.substring(3); } // no substring error
                                        record[3] = "" + matching_phone_posit.length;
                                        record[4] = "SEARCH"; // **************************************************************

                                        DATABASE_MARSHALL.popData.add(record);
                                    }
                                    else
                                    {
                                        // With no free F-key left this break leaves the outer loop
                                        // over matches, so the remaining phones get no popup.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Rows are re-sorted and the model notified in one step so the table redraws
                    // from the changed popData.
                    DATABASE_MARSHALL.sortPops();
                    AbstractTableModel atm = (AbstractTableModel) DATABASE_MARSHALL.POPUP_TABLE.getModel();
                    atm.fireTableDataChanged(); // fire table update

                    code.requestFocus();
                }
                else
                {
                    new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not search a ticket without a valid ignition key.", 2);
                }
            } // END OF ACTION PERFORMED
        };  // END OF ACTION LISTENER

        // ready panels
        // the redeem button and the code text field are listening for the same redeem codes
        code.addActionListener(redeemAction);
        redeemButton.addActionListener(redeemAction); // same listener as the code gets

        // Enter in the key field and a click on Go run the same ignition listener.
        ignitionKey.addActionListener(ignitionAction);
        goButton.addActionListener(ignitionAction);

        searchButton.addActionListener(searchAction);
        // the other text fields share this listener too
        referenceNumber.addActionListener(searchAction);
        purchaserName.addActionListener(searchAction);
        phone.addActionListener(searchAction);
        email.addActionListener(searchAction);

        // MENU BAR STUFF
        JMenuBar menuBar = new JMenuBar();
        JMenu edit = new JMenu("Edit");
        JMenu mode = new JMenu("Mode");
        JMenu help = new JMenu("Help");
        menuBar.add(edit);
        menuBar.add(mode);
        menuBar.add(help);

        JMenuItem gateOptionsMenuItem = new JMenuItem ("Gate Options");
        gateOptionsMenuItem.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent actionEvent)
        {
            if (DATABASE_MARSHALL != null)
            {
                // A new options window is built each time and disposed on close, so nothing of a
                // cancelled edit carries over.
                JFrame gateOptionsFrame = new JFrame("Gate Options");
                gateOptionsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                gateOptionsFrame.setResizable(false);

                int width = 400;
                int height = 200;
                gateOptionsFrame.pack();
                Insets fI = gateOptionsFrame.getInsets();
                gateOptionsFrame.setSize(width + fI.right + fI.left, height + fI.top + fI.bottom);
                Dimension sD = Toolkit.getDefaultToolkit().getScreenSize();
                gateOptionsFrame.setLocation((sD.width - width) / 2, (sD.height - height) / 2);

                // The main window's gate name and counter labels are passed in so Save can update
                // them without reopening anything.
                createGateOptionsDisplay(gateOptionsFrame, gateName, numberRedeemed);

                gateOptionsFrame.setVisible(true);
                gateOptionsFrame.toFront();
            }
            else
            {
                new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not change gate options without a valid ignition key.", 2);
            }
        }});
        edit.add(gateOptionsMenuItem);

        ButtonGroup modeGroup = new ButtonGroup();
        operationalModeLive.setSelected(true);
        operationalModeLive.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (DATABASE_MARSHALL != null)
                {
                    // Going live rebuilds the popup listener every time, but the update listener
                    // only when the LIVE_SYNC preference is ON.
                    DATABASE_MARSHALL.rebuildPopupListener();
                    if ( DATABASE_MARSHALL.getPreference("LIVE_SYNC").equals("ON") ) { DATABASE_MARSHALL.rebuildUpdateListener(); }
                    DATABASE_MARSHALL.setPreference("OPERATIONAL_MODE", "ONLINE");
                    connectedTo.setText(" TicketDesk ");
                    connectedTo.setForeground(Color.GREEN);
                }
                else
                {
                    new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not change the operational mode without a valid ignition key.", 2);
                }
            }
        });
        operationalModeStandalone.setSelected(false);
        operationalModeStandalone.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (DATABASE_MARSHALL != null)
                {
                    // Standalone stops both listener threads held by the marshall before saving
                    // the mode.
                    DATABASE_MARSHALL.POPUP_LISTENER_THREAD.stop();
                    DATABASE_MARSHALL.UPDATE_LISTENER_THREAD.stop();
                    DATABASE_MARSHALL.setPreference("OPERATIONAL_MODE", "STANDALONE");
                    connectedTo.setText(" Standalone ");
                    connectedTo.setForeground(Color.RED);
                }
                else
                {
                    new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not change the operational mode without a valid ignition key.", 2);
                    // Without a marshall the menu selection is put back on Live, so the radio
                    // items keep matching the unchanged state.
                    operationalModeLive.setSelected(true);
                    operationalModeStandalone.setSelected(false);
                }
            }
        });
        modeGroup.add(operationalModeLive);
        modeGroup.add(operationalModeStandalone);
        mode.add(operationalModeLive);
        mode.add(operationalModeStandalone);

        JMenuItem helpMenuItem = new JMenuItem ("Help File");
        helpMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Opens help.txt through the Windows command shell; if the command cannot be
                // started the error message is shown in a popup.
                try { Runtime.getRuntime().exec("cmd /c help.txt"); } catch (IOException e) { new PopUp("ERROR", "ERROR: The help file could not be opened: " + e.getMessage(), 2); }
            }
        });
        help.add(helpMenuItem);

        // null layouts, components are placed by coordinates
        JPanel bgPanel = new JPanel(null)
        {
            // Both image files are resolved against the working directory at construction time.
            File backgroundImageFile = new File("Extras/background.jpg");
            File logoFile = new File("Extras/logo.png");

            // draws the background image and logo when both files exist
            protected void paintComponent(Graphics g)
            {
                // The images are drawn only when both files exist; otherwise the panel paints
                // nothing of its own.
                if (backgroundImageFile.exists() && logoFile.exists())
                {
                    ImageIcon backgroundImage = new ImageIcon(backgroundImageFile.getPath());
                    ImageIcon logoImage = new ImageIcon(logoFile.getPath());
                    // The background fills 1000 by 700 from the top-left corner and the logo is
                    // drawn 552 by 113 at (20, 75).
                    g.drawImage(backgroundImage.getImage(), 0, 0, 1000, 700, null);
                    g.drawImage(logoImage.getImage(), 20, 75, 552, 113, null);
                    super.paintComponent(g);
                }
            }
        };
        bgPanel.setOpaque(false);

        JPanel panel = new JPanel(null);
        panel.setBounds(0, 0, 1000, 700);
        panel.setOpaque(false);

        JPanel purchaserInformationPanel = new JPanel(null);
        purchaserInformationPanel.setBounds(370, 140, 250, 300);
        purchaserInformationPanel.setBorder(null);
        purchaserInformationPanel.setOpaque(false);

        JPanel settingsPanel = new JPanel(null);
        settingsPanel.setBounds(20, 220, 340, 120);
        settingsPanel.setBorder(null);
        settingsPanel.setOpaque(false);

        // MISC INPUT MAPS
        inputMap = new ComponentInputMap(panel);
        // Each key stroke maps to an action name that the action map below resolves; the F-key
        // names match the "F" labels stored in popData column 0.
        inputMap.put(KeyStroke.getKeyStroke("F1"), "F1");
        inputMap.put(KeyStroke.getKeyStroke("F2"), "F2");
        inputMap.put(KeyStroke.getKeyStroke("F3"), "F3");
        inputMap.put(KeyStroke.getKeyStroke("F4"), "F4");
        inputMap.put(KeyStroke.getKeyStroke("F5"), "F5");
        inputMap.put(KeyStroke.getKeyStroke("F6"), "F6");
        inputMap.put(KeyStroke.getKeyStroke("F7"), "F7");
        inputMap.put(KeyStroke.getKeyStroke("F8"), "F8");
        inputMap.put(KeyStroke.getKeyStroke("F9"), "F9");
        inputMap.put(KeyStroke.getKeyStroke("F10"), "F10");
        inputMap.put(KeyStroke.getKeyStroke("F11"), "F11");
        inputMap.put(KeyStroke.getKeyStroke("F12"), "F12");
        inputMap.put(KeyStroke.getKeyStroke("DOWN"), "DOWN");
        inputMap.put(KeyStroke.getKeyStroke("UP"), "UP");

        actionMap = new ActionMap();
        // Each F-key loads the distribution for the popup row carrying that label; a key with no
        // matching row only resets the distribution selection.
        actionMap.put("F1", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F1"); }});
        actionMap.put("F2", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F2"); }});
        actionMap.put("F3", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F3"); }});
        actionMap.put("F4", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F4"); }});
        actionMap.put("F5", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F5"); }});
        actionMap.put("F6", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F6"); }});
        actionMap.put("F7", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F7"); }});
        actionMap.put("F8", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F8"); }});
        actionMap.put("F9", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F9"); }});
        actionMap.put("F10", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F10"); }});
        actionMap.put("F11", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F11"); }});
        actionMap.put("F12", new AbstractAction() { public void actionPerformed(ActionEvent e) { populateDistribution("F12"); }});
        // Up and down move the distribution selection from anywhere in the window, as long as the
        // focused component does not bind those keys itself.
        actionMap.put("DOWN", new AbstractAction() { public void actionPerformed(ActionEvent e) { down_distribution(); }});
        actionMap.put("UP", new AbstractAction() { public void actionPerformed(ActionEvent e) { up_distribution(); }});

        // With a null layout, components added earlier are painted above later ones, so these
        // fields and labels sit over the panels added last.
        panel.add(ticketName);
        panel.add(status);
        panel.add(duplicateDate);
        panel.add(referenceNumber);
        panel.add(clearPagesButton);
        panel.add(searchButton);
        panel.add(purchaserName);
        panel.add(phone);
        panel.add(email);
        panel.add(p_i_addressLabel);
        panel.add(p_i_cityProvLabel);
        panel.add(p_i_postalCountryLabel);
        panel.add(preliminaryLabel);
        panel.add(redeemedStatus);
        panel.add(code);
        panel.add(redeemButton);

        panel.add(connectedTo);
        panel.add(synchronizedValue);
        panel.add(lastBackupValue);
        panel.add(gateName);
        panel.add(numberRedeemed);
        panel.add(settingsPanel);
        panel.add(syncButton);
        panel.add(serverTestButton);
        panel.add(ignitionKey);
        panel.add(goButton);
        panel.add(emptyButton);
        panel.add(backupButton);
        panel.add(restoreButton);

        panel.add(purchaserInformationPanel);

        panel.add(popupScrollpane);
        panel.add(distributionPanel);

        // The component panel goes inside the background panel so the background image is painted
        // behind every field.
        bgPanel.add(panel);
        frame.add(bgPanel);
        frame.setJMenuBar(menuBar);

        // WHEN_IN_FOCUSED_WINDOW needs a ComponentInputMap created for this same panel, which is
        // why the map was built with panel as its owner; the keys then work whatever field has
        // focus.
        panel.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, inputMap);
        panel.setActionMap(actionMap);

    } // END OF CREATE SCREEN

    /**
     * Fills the gate options window: gate name, gate number and redeemed counter reset.
     * @param gateFrame -- JFrame
     * @param gatName -- JLabel -- gate name
     * @param numberRedeemed -- JLabel -- number redeemed
     */
    private static void createGateOptionsDisplay(JFrame gateFrame, JLabel gatName, JLabel numberRedeemed)
    {
        // Labels, fields, checkbox and buttons are placed by coordinates inside the fixed 400 by
        // 200 options window.
        JLabel gateNameLabel = new JLabel(" Gate Name: ");
        gateNameLabel.setBounds(20, 20, 80, 20);
        JLabel gateNumberLabel = new JLabel(" Gate #: ");
        gateNumberLabel.setBounds(20, 65, 80, 20);
        JLabel resetRedeemedCounterLabel = new JLabel(" Reset Redeemed Counter: ");
        resetRedeemedCounterLabel.setBounds(20, 100, 160, 20);

        String gateNamePref = DATABASE_MARSHALL.getPreference("GATE_NAME");
        // This local text field shadows the static gateName label; the main window's label arrives
        // as the gatName parameter.
        final JTextField gateName = new JTextField(gateNamePref);
        Font gateNameFont = new Font(null, Font.BOLD, 16);
        gateName.setFont(gateNameFont);
        gateName.setBounds(100, 15, 200, 30);

        String gateNum = DATABASE_MARSHALL.getPreference("GATE_NUMBER");
        final JTextField gateNumber = new JTextField(gateNum);
        Font gateNumberFont = new Font(null, Font.BOLD, 16);
        gateNumber.setFont(gateNumberFont);
        gateNumber.setBounds(100, 60, 50, 30);

        final JCheckBox resetRedeemedCounter = new JCheckBox();
        resetRedeemedCounter.setBounds(180, 95, 35, 35);

        JButton saveButton = new JButton("Save");
        saveButton.setBounds(90, 150, 100, 30);
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Save writes the name and number, shows the new name in the main window and
                // closes the options window.
                DATABASE_MARSHALL.setPreference("GATE_NAME", gateName.getText());
                gatName.setText(gateName.getText());
                DATABASE_MARSHALL.setPreference("GATE_NUMBER", gateNumber.getText());
                // Both listeners are rebuilt after saving, whatever the operational mode.
                DATABASE_MARSHALL.rebuildPopupListener();
                DATABASE_MARSHALL.rebuildUpdateListener();
                if (resetRedeemedCounter.isSelected())
                {
                    // The counter resets only when the checkbox is ticked; the preference and the
                    // main label are both set to "0".
                    DATABASE_MARSHALL.setPreference("REDEEMED", "0");
                    numberRedeemed.setText("0");
                }
                gateFrame.dispose();
            }
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setBounds(210, 150, 100, 30);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                gateFrame.dispose();
            }
        });

        JPanel panel = new JPanel(null);
        panel.add(gateNameLabel);
        panel.add(gateName);
        panel.add(gateNumberLabel);
        panel.add(gateNumber);
        panel.add(resetRedeemedCounterLabel);
        panel.add(resetRedeemedCounter);
        panel.add(saveButton);
        panel.add(cancelButton);

        gateFrame.add(panel);
    } // END OF CREATE NEW GATE OPTION DISPLAY

    /**
     * POPULATE THE DISTRIBUTION TABLE
     * @param key F+num 1-12
     */
    public static void populateDistribution(String key)
    {
        // Loads every ticket sharing the phone of the popup row labelled key into the distribution
        // table, fills the search fields from the first one and selects that popup row.
        if (DATABASE_MARSHALL != null)
        {
            DATABASE_MARSHALL.showingTickets.removeAllElements();
            String phone = "";
            for (int i = 0; i < DATABASE_MARSHALL.popData.size(); i++)
            {
                if (DATABASE_MARSHALL.popData.get(i)[0].equals(key))
                {
                    // The phone is stored formatted in popData, so it is reduced to digits before
                    // the lookup.
                    phone = DatabaseMarshall.includeJustDigits(DATABASE_MARSHALL.popData.get(i)[2]);
                    break;
                }
            }
            // An empty phone means no popup row carries this key; only the scroll and selection
            // reset below then run.
            if (phone.length() > 0)
            {
                int[] results = DATABASE_MARSHALL.findTickets("", "", phone, "");
                DATABASE_MARSHALL.showingRefs.removeAllElements();
                for (int i = 0; i < results.length; i++)
                {
                    String[] r = DATABASE_MARSHALL.getRecord(results[i]);
                    // showingRefs collects each distinct reference from entry 2 of the records,
                    // while showingTickets keeps every record.
                    if (!DATABASE_MARSHALL.showingRefs.contains(r[2]))
                    {
                        DATABASE_MARSHALL.showingRefs.add(r[2]);
                    }
                    DATABASE_MARSHALL.showingTickets.add(r);
                }
                // Entry 0 of a record is its code, which populateSearch looks up again to fill the
                // fields.
                if (results.length > 0) { populateSearch( DATABASE_MARSHALL.showingTickets.get(0)[0] ); }
                DATABASE_MARSHALL.DISTRIBUTION_PANEL.update();
                for (int index = 0; index < DATABASE_MARSHALL.popData.size(); index++)
                {
                    if (DATABASE_MARSHALL.popData.get(index)[0].equals(key))
                    {
                        // If this row isn't already selected, the change fires the table's
                        // valueChanged, which calls this method again with the same key; that
                        // second pass finds the row selected already, so no further event follows.
                        DATABASE_MARSHALL.POPUP_TABLE.getSelectionModel().setSelectionInterval(index, index); // row to select
                        break;
                    }
                }
            }
            // The distribution table is scrolled to the top and its first row selected each time
            // this method runs.
            DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
            DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getSelectionModel().setSelectionInterval(0, 0);
        }
    } // END OF POPULATE DISTRIBUTION

    /**
     * POPULATE SEARCH FROM DISTRIBUTION
     * @param cod -- string code
     */
    public static void populateSearch(String cod)
    {
        if ( DATABASE_MARSHALL != null )
        {
            // Fills the search side of the screen from one ticket record without redeeming it.
            TicketRecord rec = DATABASE_MARSHALL.getTicket(cod);
            // Only an unredeemed ticket is put in the code field, so Enter can redeem it next; a
            // ticket marked Y leaves the field empty.
            if ( !rec.ATTENDANCE.equals("Y") ) { code.setText(rec.CODE); } else { code.setText(""); }
            preliminaryLabel.setText(rec.CODE + "'s status:");
            ticketName.setText(rec.TICK_NAME);
            // Names over 40 characters take the smaller 18-point font.
            if ( rec.TICK_NAME.length() > 40 ) { ticketName.setFont(ticketNameFont); } else { ticketName.setFont(ticketNameFontBig); }
            referenceNumber.setText(rec.RREF);
            purchaserName.setText(rec.NAME);
            purchaserName.setCaretPosition(0);
            // Without a reference number the phone field is left blank.
            if (rec.RREF.length() > 0)
            {
                // Formatting matches the popup rows: ten digits give (123)-456-7890, three or more
                // give "(123)-" plus the rest, and shorter numbers stay as they are.
                if (rec.PHONE.length() == 10) { phone.setText( "(" + rec.PHONE.substring(0, 3) + ")-" + rec.PHONE.substring(3,6) + "-" + rec.PHONE.substring(6)); }
                else if ( rec.PHONE.length() >= 3 ) { phone.setText( "(" + rec.PHONE.substring(0, 3) + ")-" + rec.PHONE.substring(3)); }
                else { phone.setText(rec.PHONE); }
            }
            else
            {
                phone.setText("");
            }
            email.setText(rec.EMAIL);
            email.setCaretPosition(0);
            // The address lines appear only when reference, address, city, postal code and country
            // are all non-empty; the province is not required.
            if (rec.RREF.length() > 0 && rec.ADDRESS.length() > 0 && rec.CITY.length() > 0 && rec.POSTAL.length() > 0 && rec.COUNTRY.length() > 0)
            {
                p_i_addressLabel.setText(" " + rec.ADDRESS + " ");
                p_i_cityProvLabel.setText(" " + rec.CITY + ", " + rec.PROVINCE + " ");
                p_i_postalCountryLabel.setText(" " + rec.POSTAL + ", " + rec.COUNTRY + " ");
            }
            else
            {
                p_i_addressLabel.setText(" ");
                p_i_cityProvLabel.setText(" ");
                p_i_postalCountryLabel.setText(" ");
            }
            // Attendance Y shows a red REDEEMED; any other value shows a green VALID.
            if (rec.ATTENDANCE.equals("Y")) { redeemedStatus.setText(" REDEEMED "); redeemedStatus.setForeground(Color.RED); } else { redeemedStatus.setText(" VALID "); redeemedStatus.setForeground(Color.GREEN); }
        }
    } // END OF POPULATE SEARCH

    /**
     * DISTRIBUTION TABLE KEYS
     *
     */
    public static void down_distribution()
    {
        // Moves the distribution selection one row down, staying put at the last row or when
        // nothing is selected.
        if (DATABASE_MARSHALL == null) { return; }
        int row = DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getSelectedRow();
        if (row != -1)
        {
            row++;
            // The new row must be below the row count; from row 4 of 5 nothing changes.
            if (DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getRowCount() > row)
            {
                DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getSelectionModel().setSelectionInterval(row, row);
            }
        }
    } // END OF DOWN DISTRIBUTION

    public static void up_distribution()
    {
        if (DATABASE_MARSHALL == null) { return; }
        int row = DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getSelectedRow();
        if (row != -1)
        {
            row--;
            // Moving up from row 0 gives -1, which is rejected, so the first row stays selected.
            if (row >= 0)
            {
                DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getSelectionModel().setSelectionInterval(row, row);
            }
        }
    } // END OF UP DISTRIBUTION

    /**
     * Fills the search fields from the code in column 0 of the given distribution row and scrolls
     * that row into view.
     */
    public static void distrib ( int row )
    {
        String cod = (String) DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getValueAt(row, 0);
        if (cod != null)
        {
            populateSearch(cod);
        }
        // The scroll target starts at row times row height: row 3 with 20-pixel rows gives y = 60
        // and a rectangle 20 pixels tall.
        DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.scrollRectToVisible(new Rectangle(0, row * DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getRowHeight(), 0, DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getRowHeight()));
    }

    /**
     * CHECK BACKEND FOR VALID CODE VALIDATION
     * @param cod -- ticket code the subject of the request
     */
    public static void redeem(String cod)
    {
        // Upper-casing first means "ab12" and "AB12" check and match the same stored code.
        cod = cod.toUpperCase(); // codes are compared in upper case

        if (DATABASE_MARSHALL != null)
        {
            // Clearing first resets the status, drops SEARCH and REDEEM popups and empties the
            // distribution, so each redemption starts from a blank screen.
            clearPages();
            String ret = Interactions.checkCode(cod, IGNITION_KEY, DATABASE_MARSHALL);
            // The reply's first character is a mode flag, S for the online label and anything else
            // for Standalone; the rest is the result.
            char mode = ret.charAt(0);
            if (mode == 'S') { connectedTo.setText(" TicketDesk "); connectedTo.setForeground(Color.GREEN); }
            else { connectedTo.setText(" Standalone "); connectedTo.setForeground(Color.RED); }
            // After the flag is removed, "OK" means success and any other text is shown as a
            // failure.
            ret = ret.substring(1);

            if (ret.indexOf("DUPLICATE") == 0)
            {
                // For a reply starting with DUPLICATE the text after the nine-letter word and one
                // separator goes on the date line; it is written only when the reply is longer
                // than 11 characters.
                if (ret.length() > 11) { duplicateDate.setText( ret.substring(10) ); }
            }
            else
            {
                duplicateDate.setText("");
            }

            status.setText(" " + ret + " ");

            // Any result other than exactly "OK" is a failure.
            if ( !ret.equals("OK") )
            {
                // This second clearPages blanks the date line and resets the status to READY,
                // which is why the date and status are written again straight after.
                clearPages();
                if (ret.indexOf("DUPLICATE") == 0)
                {
                    if (ret.length() > 11)
                    {
                        duplicateDate.setText( ret.substring(10) );
                    }
                    // The status shows only the word DUPLICATE while the detail stays on the line
                    // below.
                    ret = "DUPLICATE";
                }
                status.setText(" " + ret + " ");
                status.setForeground(Color.RED);
                // The invalid sound plays and the method returns early, so no popup or
                // distribution changes are made.
                Interactions.playInvalid();
                return;
            }
            else
            {
                status.setForeground(Color.GREEN);
                Interactions.playValid();
                TicketRecord rec = null;
                if (DATABASE_MARSHALL != null)
                {
                    // The ticket is read after checkCode, so its attendance reflects this
                    // redemption as far as the marshall records it.
                    rec = DATABASE_MARSHALL.getTicket(cod);
                }

                if (rec != null)
                {
                    // drop extra search popups
                    for (int i = DATABASE_MARSHALL.popData.size()-1; i >= 0; i--)
                    {
                        // REDEEM rows were already removed by clearPages at the start; this pass
                        // frees the slots of SEARCH rows in the same back-to-front way.
                        if ( DATABASE_MARSHALL.popData.get(i)[4].equals("SEARCH") )
                        {
                            int fkey = Integer.parseInt( DATABASE_MARSHALL.popData.get(i)[0].substring(1) );
                            DATABASE_MARSHALL.functionLocked[fkey-1] = false;
                            DATABASE_MARSHALL.popData.remove(i);
                        }
                    }

                    int [] results = DATABASE_MARSHALL.findTickets("", "", rec.PHONE, "");
                    // A popup is added only when the phone matches between 1 and 499 tickets.
                    if ( results.length > 0 && results.length < 500 )
                    {
                        // add popup for this order
                        boolean found = false;
                        // A row already showing this phone, such as a POP row, just gets its count
                        // updated instead of a new REDEEM row.
                        for (int i = 0; i < DATABASE_MARSHALL.popData.size(); i++)
                        {
                            if ( DatabaseMarshall.includeJustDigits(DATABASE_MARSHALL.popData.get(i)[2]).equals(rec.PHONE) )
                            {
                                DATABASE_MARSHALL.popData.get(i)[3] = "" + results.length;
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            String[] record = new String[5];
                            //0 f-key number
                            //1 name string
                            //2 phone string
                            //3 number of tickets with this phone
                            //4 row type -- REDEEM   ****************************
                            int fkey = 0;
                            boolean got_fkey = false;
                            // The first unlocked slot is taken; when all slots are locked no
                            // REDEEM row is added.
                            for (int i = 0; i < DATABASE_MARSHALL.functionLocked.length; i++)
                            {
                                if ( !DATABASE_MARSHALL.functionLocked[i] )
                                {
                                    DATABASE_MARSHALL.functionLocked[i] = true;
                                    got_fkey = true;
                                    fkey = i+1;
                                    break;
                                }
                            }
                            if (got_fkey)
                            {
                                record[0] = "F" + fkey;
                                record[1] = rec.NAME;
                                record[2] = rec.PHONE;
                                if (rec.PHONE.length() == 10) { record[2] = "(" + rec.PHONE.substring(0,3) + ")-" + rec.PHONE.substring(3,6) + "-" + rec.PHONE.substring(6); }
                                else if (rec.PHONE.length() >= 3) { record[2] = "(" + rec.PHONE.substring(0,3) + ")-" + rec.PHONE.substring(3); } // no substring error
                                record[3] = "" + results.length;
                                record[4] = "REDEEM"; // **************************************************************

                                // New rows go at the end and sortPops puts them in order below.
                                DATABASE_MARSHALL.popData.add(record);
                            }
                        }
                    }

                    DATABASE_MARSHALL.sortPops();
                    AbstractTableModel atm = (AbstractTableModel) DATABASE_MARSHALL.POPUP_TABLE.getModel();
                    atm.fireTableDataChanged(); // fire table update

                    // The distribution is rebuilt from the same phone lookup, with distinct
                    // references in showingRefs and every record in showingTickets.
                    DATABASE_MARSHALL.showingTickets.removeAllElements();
                    DATABASE_MARSHALL.showingRefs.removeAllElements();
                    for (int i = 0; i < results.length; i++)
                    {
                        String[] r = DATABASE_MARSHALL.getRecord(results[i]);
                        if (!DATABASE_MARSHALL.showingRefs.contains(r[2])) { DATABASE_MARSHALL.showingRefs.add(r[2]); }
                        DATABASE_MARSHALL.showingTickets.add(r);
                    }

                    ticketName.setText( rec.TICK_NAME );
                    if ( rec.TICK_NAME.length() > 40 ) { ticketName.setFont(ticketNameFont); } else { ticketName.setFont(ticketNameFontBig); }
                    referenceNumber.setText(rec.RREF);
                    purchaserName.setText(rec.NAME);
                    purchaserName.setCaretPosition(0);
                    // Unlike populateSearch, the phone is shown here as stored, without brackets
                    // or dashes.
                    if (rec.RREF.length() > 0)
                    {
                        phone.setText(rec.PHONE);
                    }
                    else
                    {
                        phone.setText("");
                    }
                    email.setText(rec.EMAIL);
                    email.setCaretPosition(0);
                    // Here the address lines depend only on a reference number being present, not
                    // on each address part being filled.
                    if (rec.RREF.length() > 0)
                    {
                        p_i_addressLabel.setText(" " + rec.ADDRESS + " ");
                        p_i_cityProvLabel.setText(" " + rec.CITY + ", " + rec.PROVINCE + " ");
                        p_i_postalCountryLabel.setText(" " + rec.POSTAL + ", " + rec.COUNTRY + " ");
                    }
                    else
                    {
                        p_i_addressLabel.setText(" ");
                        p_i_cityProvLabel.setText(" ");
                        p_i_postalCountryLabel.setText(" ");
                    }
                    preliminaryLabel.setText(rec.CODE + "'s status:");
                    if (rec.ATTENDANCE.equals("Y")) { redeemedStatus.setText(" REDEEMED "); redeemedStatus.setForeground(Color.RED); } else { redeemedStatus.setText(" VALID "); redeemedStatus.setForeground(Color.GREEN); }
                }
                else
                {
                    // When the marshall has no record for the code, the purchaser fields are
                    // blanked but the green status and valid sound remain.
                    preliminaryLabel.setText("");
                    referenceNumber.setText("");
                    purchaserName.setText("");
                    phone.setText("");
                    email.setText("");
                    p_i_addressLabel.setText("  ");
                    p_i_cityProvLabel.setText("  ");
                    p_i_postalCountryLabel.setText("  ");
                    redeemedStatus.setText("  ");
                }

                // The redeemed counter is read back from the REDEEMED preference rather than
                // counted here.
                String pref = DATABASE_MARSHALL.getPreference("REDEEMED");
                numberRedeemed.setText(pref);
                DATABASE_MARSHALL.DISTRIBUTION_PANEL.update();
                // Selects the distribution row holding the redeemed code; if several match the
                // last one wins, and with no match row 0 is selected.
                int row = 0;
                for (int i = 0; i < DATABASE_MARSHALL.showingTickets.size(); i++)
                {
                    if(DATABASE_MARSHALL.showingTickets.get(i)[0].equals(cod)) { row = i; }
                }
                DATABASE_MARSHALL.DISTRIBUTION_PANEL.JTABLE.getSelectionModel().setSelectionInterval(row, row);
                // The code field and caption are cleared for the next code while the purchaser
                // details stay visible.
                code.setText("");
                preliminaryLabel.setText("");
            }
        }
        else
        {
            new PopUp("ERROR", "ERROR: The ignition key has not been validated yet. You may not validate a ticket without a valid ignition key.", 2);
            code.setText("");
        }
        // Focus returns to the code field whether the redemption passed, failed or was refused for
        // lack of a key.
        code.requestFocus();
    } // END OF REDEEM METHOD

    /**
     * CLEAR PAGES for next redemption
     *
     */
    public static void clearPages()
    {
        // Resets every field and label to the idle state and sets the status to a green READY.
        duplicateDate.setText("");
        code.setText("");
        preliminaryLabel.setText("");
        ticketName.setText("");
        referenceNumber.setText("");
        purchaserName.setText("");
        purchaserName.setCaretPosition(0);
        phone.setText("");
        email.setText("");
        email.setCaretPosition(0);
        p_i_addressLabel.setText("  ");
        p_i_cityProvLabel.setText("  ");
        p_i_postalCountryLabel.setText("  ");
        redeemedStatus.setText("  ");
        status.setText(" READY ");
        status.setForeground(Color.GREEN);
        // Focus goes to the code field before the popup list is touched, so it is set even when no
        // marshall exists yet.
        code.requestFocus();
        if (DATABASE_MARSHALL != null)
        {
            for (int i = DATABASE_MARSHALL.popData.size()-1; i >= 0; i--)
            {
                // SEARCH and REDEEM rows are removed back to front and their F-key slots freed;
                // POP rows stay with their keys.
                if ( DATABASE_MARSHALL.popData.get(i)[4].equals("SEARCH") ||  DATABASE_MARSHALL.popData.get(i)[4].equals("REDEEM"))
                {
                    int fkey = Integer.parseInt( DATABASE_MARSHALL.popData.get(i)[0].substring(1) );
                    DATABASE_MARSHALL.functionLocked[fkey-1] = false;
                    DATABASE_MARSHALL.popData.remove(i);
                }
            }
            DATABASE_MARSHALL.sortPops();
            AbstractTableModel atm = (AbstractTableModel) DATABASE_MARSHALL.POPUP_TABLE.getModel();
            atm.fireTableDataChanged(); // fire table update
            // The distribution table is emptied last, after the popup list is re-sorted and
            // redrawn.
            DATABASE_MARSHALL.DISTRIBUTION_PANEL.empty();
        }
    } // END OF CLEAR PAGES
}
