/*
 * Checked exception raised when the slots engine cannot be set up, such as when the RemoteExport
 * unit is missing.
 */
package ixleNia.genControl.server.slots;

public class SlotsException extends Exception {

  public SlotsException() {
 
    super();
    
  }

  public SlotsException(String s) {
  
    super(s);
    
  }

  public SlotsException(Throwable cause) {
  
    super(cause);
    
  }

  public SlotsException(String s, Throwable cause) {
  
    super(s, cause);
    
  }

}
