/*
 * Holds a group of Request objects with their handler, parent, data and message id, together with
 * display settings and optional string properties. setStyled delegates to setBasic, storing the
 * focus or normal style in limit, and only then marks the batch as styled; getStyle then returns
 * the stored styles. After setBasic alone, getStyle returns limit.
 */
package unnamed;

import java.util.Hashtable;

public final class RequestBatch
{
  public Hashtable properties;
  public int flags = 0;
  public short style = 0;
  /**
   * -1 is the initial selected index.
   */
  public short selectedIndex = -1;
  public short spacing = 0;
  public String url = "";
  private short normalStyle = 1;
  private short focusStyle = 2;
  private String hintText = "";
  private String errorText = "";
  public short limit = 0;
  public boolean usesStyles;
  public String contentType;
  public String description;
  public String messageId;
  public Request[] requests;
  public MainController handler;
  public ResponseHandler parent;
  public Object data;
  
  public RequestBatch(Request[] requests, ResponseHandler parent, Object data, String messageId, MainController handler)
  {
    this.handler = handler;
    this.requests = requests;
    this.parent = parent;
    this.data = data;
    this.messageId = messageId;
  }
  
  public final void setStyled(String url, short style, short spacing, short selectedIndex, String contentType, boolean focused, short focusStyle, short normalStyle, String description, String extra, String hintText, String errorText)
  {
    this.normalStyle = normalStyle;
    this.focusStyle = focusStyle;
    this.description = description;
    // limit receives whichever style matches the focused argument at this call.
    setBasic(url, style, focused ? this.focusStyle : this.normalStyle, spacing, selectedIndex, contentType);
    // This must come after setBasic, because setBasic clears usesStyles.
    this.usesStyles = true;
    this.hintText = hintText;
    this.errorText = errorText;
  }
  
  public final void setBasic(String url, short style, short limit, short spacing, short selectedIndex, String contentType)
  {
    this.url = url;
    this.style = style;
    this.limit = limit;
    this.spacing = spacing;
    this.selectedIndex = selectedIndex;
    this.contentType = contentType;
    this.usesStyles = false;
  }
  
  /**
   * The requests array and data are shared by reference; properties, flags, usesStyles, messageId,
   * hintText and errorText are not copied, so getStyle on the copy returns limit.
   */
  public RequestBatch(RequestBatch other)
  {
    this.handler = other.handler;
    this.requests = other.requests;
    this.parent = other.parent;
    this.data = other.data;
    this.style = other.style;
    this.limit = other.limit;
    this.spacing = other.spacing;
    this.selectedIndex = other.selectedIndex;
    this.url = other.url;
    this.contentType = other.contentType;
    this.normalStyle = other.normalStyle;
    this.focusStyle = other.focusStyle;
    this.description = other.description;
  }
  
  public final void putProperty(String key, String value)
  {
    // A null or empty value is ignored and leaves any existing entry in place; the table is
    // created on the first stored value.
    if ((value != null) && (!value.equals("")))
    {
      if (this.properties == null) {
        this.properties = new Hashtable();
      }
      this.properties.remove(key);
      this.properties.put(key, value);
      return;
    }
  }
  
  /**
   * In unstyled requests the limit field doubles as the style.
   */
  public final short getStyle(boolean focused)
  {
    if (!this.usesStyles) {
      return this.limit;
    }
    if (focused) {
      return this.focusStyle;
    }
    return this.normalStyle;
  }
}
