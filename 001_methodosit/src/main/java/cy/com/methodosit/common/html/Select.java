/*
 * Renders one selectable field in one of three forms chosen by displayType: a plain select list of
 * the model's codes and labels, a lookup text input, or a "grabber" made of a hidden field, a text
 * input and two image buttons. In each form the code is posted under the item's name and the label
 * is shown, taken from model.getLabelForCode. The lookup and grabber inputs are named "sl" plus
 * the item name. The control strings are embedded in JavaScript handler calls, so the
 * extra-control setters turn null or empty into "[]" to keep a valid array literal.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Images;
import cy.com.methodosit.common.select.SelectModel;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

class Select extends Item {

  private static final Logger log = Logger.getLogger(Select.class.getName());

  public static enum SelectType {SELECT, LOOKUP, GRABBER}

  ;
  private SelectModel model;

  public Select() {
  }

  public Select(String name, SelectModel model) {
    setName(name);
    this.model = model;
  }

  public Select(String name, SelectModel model, boolean useJS) {
    setName(name);
    this.useJS = useJS;
    this.model = model;
  }

  @Override
  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
    // Marking the field mandatory also attaches an onchange call to m(this).
    if (mandatory) addEvent("onchange", "m(this)");
  }

  public SelectModel getModel() {
    return model;
  }

  public void setModel(SelectModel model) {
    this.model = model;
  }

  private boolean useJS = false;
  private String master = "";

  public void setMaster(String master) {
    this.master = master;
  }

  private SelectType displayType = SelectType.SELECT;

  public SelectType getDisplayType() {
    return displayType;
  }

  public void setDisplayType(SelectType displayType) {
    this.displayType = displayType;
  }

  public void setDisplayType(String displayType) {
    try {
      // valueOf needs the exact constant name, so "lookup" is logged and falls back to SELECT; a
      // null name throws NullPointerException, which is not caught here.
      this.displayType = SelectType.valueOf(displayType);
    } catch (IllegalArgumentException e) {
      log.error(e.toString());
      this.displayType = SelectType.SELECT;
    }
  }

  private String URL = "";

  public String getURL() {
  	return URL;
  }


  private String extraControls = "[]";

  public String getExtraControls() {
    return extraControls;
  }

  private String searchControl = "[]";

  public String getSearchControl() {
    return searchControl;
  }

  private String extraSearchControls = "[]";

  public String getExtraSearchControls() {
    return extraSearchControls;
  }

  public void setURL(String URL) {
    this.URL = URL == null ? "" : URL;
  }

  public void setExtraControls(String extraControls) {
    this.extraControls = extraControls == null ? "" : extraControls;
    if ("".equals(this.extraControls)) this.extraControls = "[]";
  }

  public void setSearchControl(String searchControl) {
    // Unlike the two setters around it, this one keeps an empty string, since the value is written
    // inside quotes in the handler calls.
    this.searchControl = searchControl == null ? "" : searchControl;
  }

  public void setExtraSearchControls(String extraSearchControls) {
    this.extraSearchControls = extraSearchControls == null ? "" : extraSearchControls;
    if ("".equals(this.extraSearchControls)) this.extraSearchControls = "[]";
  }

  @Override
  public void generate(Writer out, Writer js) throws IOException {
    switch (displayType) {
      case SELECT:
        generateSelect(out, js);
        break;
      case LOOKUP:
        generateLookup(out, js);
        break;
      case GRABBER:
        generateGrabber(out, js);
        break;
    }
  }

  private void generateSelect(Writer out, Writer js) throws IOException {
    if (isReadOnly()) {
      // Read-only mode shows the label in a read-only input and posts the code through a hidden
      // field.
      Input in = new Input("sl" + getName(), model.getLabelForCode(getValue()));
      in.setReadOnly(true);
      in.setSize(getSize());
      in.setStyle("ro");
      in.addStyle(getStyle());
      in.generate(out, js);
      Hidden h = new Hidden(getName(), getHTMLValue());
      h.generate(out, js);
    } else {
      out.write("<select ");
      if (!"".equals(getStyle())) {
        out.write(" class=\"");
        out.write(getStyle());
        out.write("\"");
      }
      out.write(" id=\"");
      out.write(getName());
      out.write("\"");
      out.write(" name=\"");
      out.write(getName());
      out.write("\"");
      if (getSize() > 0) {
        out.write(" style=\"width:");
        // The width is five pixels per unit of size, so a size of 20 gives 100px.
        out.write(Convert.toCodeString(getSize() * 5));
        out.write("px\" ");
      }
      if (getTabIndex() > 0) {
        out.write(" tabindex=");
        out.write(Convert.toCodeString(getTabIndex()));
      }
      generateEvents(out);
      out.write(">");
      // A blank first option is only added when the mandatory marker is hidden and the options are
      // not filled by script.
      if (!isMandatoryVisible() && !useJS) out.write("<option value=\"\"></option>");
      // With useJS only the current value is written as a selected option; other options are left
      // for script to add.
      if (useJS) {
        out.write("<option value=\"");
        out.write(getHTMLValue());
        out.write("\" selected >");
        out.write(model.getLabelForCode(getValue()));
        out.write("</option>");
      } else {
        String s = getValue();
        int imax = model.getSize();
        for (int i = 0; i < imax; i++) {
          out.write("<option value=\"");
          String code = model.getCode(i);
          out.write(code);
          out.write("\"");
          if (s.equals(code)) out.write(" selected ");
          out.write(">");
          out.write(model.getLabel(i));
          out.write("</option>");
        }
      }
      out.write("</select>");
      if (isMandatoryVisible()) out.write("&nbsp;*");
    }
  }

  private void generateLookup(Writer out, Writer js) throws IOException {
    if (isReadOnly()) {
      Input in = new Input("sl" + getName(), model.getLabelForCode(getValue()));
      in.setReadOnly(true);
      in.setStyle("ro");
      in.setSize(getSize());
      in.setStyle(getStyle());
      in.setBoxStyle(getBoxStyle());
      in.generate(out, js);
      Hidden h = new Hidden(getName(), getHTMLValue());
      h.generate(out, js);
    } else {
      // Both the key-up and input events call lv with the extra search controls, so typing in any
      // way triggers the lookup.
      addEvent("onkeyup", "lv(this," + getExtraSearchControls() + ")");
      addEvent("oninput", "lv(this," + getExtraSearchControls() + ")");
      out.write("<input autocomplete=\"off\" ");
      if (!"".equals(getStyle())) {
        out.write(" class=\"");
        out.write(getStyle());
        out.write("\"");
      }
      out.write(" id=\"sl");
      out.write(getName());
      out.write("\"");
      out.write(" name=\"sl");
      out.write(getName());
      out.write("\"");
      if (getSize() > 0) {
        // Here size is written as the input's size attribute rather than as a pixel width.
        out.write(" size=");
        out.write(Convert.toCodeString(getSize()));
      }
      if (getTabIndex() > 0) {
        out.write(" tabindex=");
        out.write(Convert.toCodeString(getTabIndex()));
      }
      out.write(" value=\"");
      out.write(model.getLabelForCode(getValue()));
      out.write("\"");
      generateEvents(out);
      out.write(">");
      // The hidden field carries the code while the visible "sl" input shows the label.
      Hidden h = new Hidden(getName(), getHTMLValue());
      h.generate(out, js);
    }
    if (isMandatoryVisible()) out.write("&nbsp;*");
  }

  private void generateGrabber(Writer out, Writer js) throws IOException {
    out.write("<input type=\"hidden\" ");
    out.write(" id=\"");
    out.write(getName());
    out.write("\"");
    out.write(" name=\"");
    out.write(getName());
    out.write("\"");
    out.write(" value=\"");
    out.write(getHTMLValue());
    out.write("\"");
    out.write(">");
    out.write("<table class=\"sl\"");
    if (getSize() > 0) {
      out.write(" style=\"width:");
      out.write(Convert.toCodeString(getSize() * 5));
      out.write("px\" ");
    }
    out.write("><tr><td>");
    Input in = new Input("sl" + getName(), model.getLabelForCode(getValue()));
    // Events are copied from this item first, then the onchange handler is inserted at position 0
    // so it comes ahead of them.
    in.addEvents(this);
    if (isReadOnly()) {
      in.setStyle("sl");
      in.setReadOnly(true);
    } else {
      in.setStyle("slw");
      in.setTabIndex(getTabIndex());
      in.setMask(getValidationMask(), getDisplayMask());
      // Models with search call grabberOnchange; others call grabber with true as its first
      // argument, while the find image below passes false.
      if (model.hasSearch()) {
        in.insertEvent("onchange", "grabberOnchange('" + getName() + "','" + URL + "','" + getSearchControl() + "'," + getExtraControls() + "," + getExtraSearchControls() + ")", 0);
      } else {
        in.insertEvent("onchange", "grabber(true,'" + getName() + "','" + URL + "','" + getSearchControl() + "'," + getExtraControls() + "," + getExtraSearchControls() + ")", 0);
      }
    }
    in.generate(out, js);
    out.write("</td>");
    if (!isReadOnly()) {
      out.write("<td>");
      out.write("<img class=\"grabberImg\" src=\"");
      out.write(Images.GRABBERFIND);
      out.write("\" onclick=\"grabber(false,'");
      out.write(getName());
      out.write("','");
      out.write(URL);
      out.write("','");
      out.write(getSearchControl());
      out.write("',");
      out.write(getExtraControls());
      out.write(",");
      out.write(getExtraSearchControls());
      out.write(")\"");
      out.write(">");
      out.write("</td>");
      out.write("<td>");
      out.write("<img class=\"grabberImg\" src=\"");
      out.write(Images.GRABBERCLEAR);
      out.write("\" onclick=\"selDel('");
      out.write(getName());
      out.write("')\"");
      out.write(">");
      out.write("</td>");
      // In this form the mandatory marker is only written when the field is editable.
      if (isMandatoryVisible()) out.write("&nbsp;*");
    }
    out.write("</tr></table>");
  }

}
