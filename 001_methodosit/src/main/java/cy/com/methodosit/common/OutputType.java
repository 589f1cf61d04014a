/*
 * Lists each output format with its MIME type, generator class, file suffix, XML directory name
 * and whether it can display error messages; the values are fixed per constant and read through
 * getters.
 */
package cy.com.methodosit.common;

public enum OutputType {
  HTML("text/html; charset=UTF-8", "cy.com.methodosit.common.html.Generator", "html", "html", true),
  PHTML("text/html; charset=UTF-8", "cy.com.methodosit.common.html.PrintGenerator", "html", "phtml", true),

  /**
   * Desktop and mobile formats have no MIME type or suffix.
   */
  SWING("", "cy.com.methodosit.common.swing.Generator", "", "swing", true),
  ANDROID("", "cy.com.methodosit.common.android.Generator", "", "android", true),

  CLI("", "cy.com.methodosit.common.cli.Generator", "", "shell", false),

  PDF("application/pdf", "cy.com.methodosit.common.itext.Generator", "pdf", "pdf", false),
  PDFFORM("application/pdf", "cy.com.methodosit.common.itext.PDFFormGenerator", "pdf", "pdfform", false),

  /**
   * XMLLIST, JSONLIST and JSON have no generator class; Processor writes them straight to the
   * stream.
   */
  XMLLIST("text/xml; charset=UTF-8", null, "xml", "xmllist", true),
  XML("text/xml; charset=UTF-8", "cy.com.methodosit.common.xml.Generator", "xml", "xml", true),

  CSV("text/csv; charset=UTF-8", "cy.com.methodosit.common.plaintext.Generator", "csv", "csv", true),

  /**
   * All three chart formats share the chart directory and differ only in generator.
   */
  CHARTPIE("image/png", "cy.com.methodosit.common.jfreechart.PieGenerator", "png", "chart", false),
  CHARTBAR("image/png", "cy.com.methodosit.common.jfreechart.BarGenerator", "png", "chart", false),
  CHARTMULTIPIE("image/png", "cy.com.methodosit.common.jfreechart.MultiPieGenerator", "png", "chart", false),

  JSONLIST("application/json; charset=UTF-8", null, "json", "json", false),
  /**
   * JSON and JSONLIST share MIME, suffix and directory; only JSON can show errors.
   */
  JSON("application/json; charset=UTF-8", null, "json", "json", true),

  NONE("", null, "", "", false);

  private String mime;
  private String implementingClass;
  private String suffix;
  private String XMLDirectory;
  private boolean showsErrors;

  OutputType(final String mime, final String implementingClass, final String suffix,
      final String XMLDirectory, final boolean showsErrors) {
    this.mime = mime;
    this.implementingClass = implementingClass;
    this.suffix = suffix;
    this.XMLDirectory = XMLDirectory;
    this.showsErrors = showsErrors;
  }

  public String getMIME() {
    return mime;
  }

  public String getImplementingClass() {
    return implementingClass;
  }

  public String getSuffix() {
    return suffix;
  }

  public String getXMLDirectory() {
    return XMLDirectory;
  }

  /**
   * When false and the context holds errors, Processor.process stops and renders the errors in the
   * separate error output type instead.
   */
  public boolean canShowErrors() {
    return showsErrors;
  }
}
