package JavaAPI.XMLable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A node of an XML tree, built by the caller and checked by
 * XMLableStructure.validate(). A node is a TYPE_CONTAINER or
 * TYPE_CONTAINER_EMPTY element with a name and attributes, or TYPE_PCDATA
 * text. Children keep the order they were added in and know their parent.
 */
public class XMLable {
   public static final int TYPE_CONTAINER = 0;
   public static final int TYPE_CONTAINER_EMPTY = 1;
   public static final int TYPE_PCDATA = 2;
   public static final int TYPE_ATTRIBUTE = 3;
   public static final int TYPE_ANY = 4;

   /**
    * The text of a TYPE_PCDATA node.
    */
   public String pcdata;

   private String elementName;
   private int type;
   private XMLable parent;
   private Vector children = new Vector();
   private Map attributes;
   private String validationMessage;

   /**
    * An element. type is TYPE_CONTAINER or TYPE_CONTAINER_EMPTY.
    */
   public XMLable(String elementName, int type) {
      this.elementName = elementName;
      this.type = type;
   }
   /**
    * A PCDATA text node.
    */
   public XMLable(String pcdata) {
      this.pcdata = pcdata;
      type = TYPE_PCDATA;
   }

   /**
    * Appends child and makes this node its parent.
    */
   public void add(XMLable child) {
      child.parent = this;
      children.add(child);
   }

   /**
    * getAttributes() stays null until the first attribute is set.
    */
   public void setAttribute(String name, String value) {
      if (attributes == null)
         attributes = new LinkedHashMap();
      attributes.put(name, value);
   }

   public Map getAttributes() {
      return attributes;
   }

   public XMLable[] getChildren() {
      return (XMLable[])children.toArray(new XMLable[children.size()]);
   }

   public XMLable getParent() {
      return parent;
   }

   public String getElementName() {
      return elementName;
   }

   public int getXMLableType() {
      return type;
   }

   public void setValidationMessage(String validationMessage) {
      this.validationMessage = validationMessage;
   }

   public String getValidationMessage() {
      return validationMessage;
   }

   public static boolean isElement(XMLable xmlable) {
      return xmlable.getXMLableType() == TYPE_CONTAINER
         || xmlable.getXMLableType() == TYPE_CONTAINER_EMPTY;
   }
}
