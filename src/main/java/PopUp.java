/*
 * Shows a small fixed-size window centred on the screen, holding a wrapped message and buttons
 * chosen by the response type. Both constructors store their arguments, size and place the frame,
 * then call createPopupDisplay before showing it, so every field that method reads must already be
 * set. With type 1 the window asks for confirmation: OK empties the database, and both buttons
 * write the outcome to the status label. With type 2 the OK button only closes the window. The
 * three-argument constructor leaves the database and the label unset, and the type 1 buttons use
 * both.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PopUp
{
  private int windowWidth;
  private int windowHeight;
  private String windowName;
  private String message;
  private JFrame frame;
  private DatabaseMarshall DATABASE_MARSHALL;
  private JLabel statusLabel;
  /**
   * Any value other than 1 or 2 gives an empty panel, with no message and no buttons.
   */
  private int responseType; //1 = OK/cancel confirmation for emptying, 2 = message with OK only

  public PopUp( String winName, String mess, int resType )
  {
    this.windowName = winName;
    this.message = mess;
    this.responseType = resType;
    
    windowWidth = 400;
    windowHeight = 160;
    
    frame = new JFrame( windowName );
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setResizable( false );
    int width = windowWidth; 
    int height = windowHeight; 
    // pack makes the frame displayable, so getInsets returns the real border sizes. setSize then
    // adds those sizes, keeping the content area at 400 by 160.
    frame.pack();
    Insets fI = frame.getInsets(); 
    frame.setSize(width+fI.right+fI.left, height+fI.top+fI.bottom); 
    Dimension sD = Toolkit.getDefaultToolkit().getScreenSize(); 
    // Centring uses the content size rather than the outer size, so the frame sits offset by half
    // its insets. On a 1920x1080 screen it is placed at (760, 460).
    frame.setLocation( ( sD.width - width ) / 2, ( sD.height - height ) / 2 );
 
    createPopupDisplay( frame, height, width );

    frame.setVisible( true );
    frame.toFront();
  }
  
  public PopUp( String winName, String mess, int resType, DatabaseMarshall database, JLabel label ) //with database marshall
  {
    this.windowName = winName;
    this.message = mess;
    this.responseType = resType;
    this.DATABASE_MARSHALL = database;
    this.statusLabel = label;
    
    windowWidth = 400;
    windowHeight = 160;
    
    frame = new JFrame( windowName );
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setResizable( false );
    int width = windowWidth; 
    int height = windowHeight; 
    frame.pack();
    Insets fI = frame.getInsets(); 
    frame.setSize(width+fI.right+fI.left, height+fI.top+fI.bottom); 
    Dimension sD = Toolkit.getDefaultToolkit().getScreenSize(); 
    frame.setLocation( ( sD.width - width ) / 2, ( sD.height - height ) / 2 );
 
    createPopupDisplay( frame, height, width );

    frame.setVisible( true );
    frame.toFront();
  }
  
  private void createPopupDisplay( final JFrame popupFrame, int height, int width )
  {
    // With a null layout, each component is placed by its own setBounds call in content
    // coordinates.
    JPanel panel = new JPanel( null );
    if( responseType == 1 || responseType == 2 ) //both types show the message text
    {
      JTextArea output = new JTextArea( message );
      Font outputFont = new Font( null, Font.BOLD, 14 );
      output.setFont( outputFont );
      output.setLineWrap( true );
      output.setWrapStyleWord( true );
      JScrollPane outputScrollPane = new JScrollPane();
      outputScrollPane.getViewport().add(output);  
      // At 360 wide the pane leaves a 20-pixel margin on each side of the 400-pixel area, and it
      // ends at y 100, above the buttons at y 110.
      outputScrollPane.setBounds( 20, 20, 360, 80 );
      panel.add(outputScrollPane);   
    }
    
    if( responseType == 1 )
    {
      JButton okButton = new JButton( "OK" );
      okButton.addActionListener(new ActionListener() 
      {
        public void actionPerformed( ActionEvent actionEvent ) 
        {
          // The database is emptied first. If emptyAll throws, the window stays open and the label
          // keeps its old text.
          DATABASE_MARSHALL.emptyAll();
          popupFrame.dispose();
          statusLabel.setText( " EMPTY COMPLETE " );
          statusLabel.setForeground( Color.ORANGE );
        }  
      });
      // With width 400 and height 160, OK spans x 125 to 185 and Cancel spans 195 to 275, both at
      // y 110.
      okButton.setBounds( (width/2)-75, height-50, 60, 30 );
      panel.add(okButton);
      
      JButton cancelButton = new JButton( "Cancel" );
      cancelButton.addActionListener(new ActionListener() 
      {
        public void actionPerformed( ActionEvent actionEvent ) 
        {
          popupFrame.dispose();
          statusLabel.setText( " EMPTY CANCELED " );
          statusLabel.setForeground( Color.ORANGE );
        }  
      });
      cancelButton.setBounds( (width/2)-5, height-50, 80, 30 );
      panel.add(cancelButton);
    }
    
    if( responseType == 2 )
    {
      JButton okButton = new JButton( "OK" );
      okButton.addActionListener(new ActionListener() 
      {
        public void actionPerformed( ActionEvent actionEvent ) 
        {
          popupFrame.dispose();
        }  
      });
      // 200 - 30 = 170, which centres the 60-pixel button in the 400-pixel area.
      okButton.setBounds( (width/2)-30, height-50, 60, 30 );
      panel.add(okButton);
    }

    popupFrame.add(panel);
  }
}
