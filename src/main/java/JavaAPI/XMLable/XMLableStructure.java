/*
 * Defines a tree of validation rules and checks an XMLable tree against it. Each node is a
 * container, empty element, PCDATA, attribute or "any" rule, built through the constructors, add
 * and addAttribute. Static validate walks an XMLable and a structure together. It first checks
 * type, name and attributes, then either matches PCDATA against a Perl5 regular expression or
 * matches the children in order against the child rules, counting occurrences. Any failure writes
 * a message onto the XMLable through setValidationMessage and returns false. Each structure also
 * keeps an index cursor that getNextChild advances and reset rewinds.
 */
package JavaAPI.XMLable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A class that imposes a structure on XMLable.
 * The XMLableStructure structure is the backbone of the structure
 * XMLable is validated against. Any XMLableStructure is one of these types:
 * TYPE_CONTAINER, TYPE_CONTAINER_EMPTY, TYPE_PCDATA, TYPE_ATTRIBUTE or
 * TYPE_ANY.
 *
 * TYPE_CONTAINER - A container element.
 * Only structures of this type can hold child XMLableStructures, which
 * are either further elements or PCDATA.
 * <pre>
 * &lt;b&gt;Some PCDATA&lt;/b&gt;
 * </pre>
 *
 * TYPE_PCDATA - All PCDATA is of this type.
 * The character data is checked against a regular expression.
 *
 * TYPE_ATTRIBUTE - An attribute of a TYPE_CONTAINER or
 * TYPE_CONTAINER_EMPTY element, whose value is checked against a regular
 * expression.
 *
 * TYPE_ANY - Accepts any content.
 */
public class XMLableStructure {
   private String name;
   /**
    * Filled by add only for container and empty-element children, keyed by name in insertion
    * order; a second child with the same name replaces the map entry but both stay in children.
    * Null until the first such add.
    */
   private Map childrenContainerMap;
   /**
    * Created only by initStructure for TYPE_CONTAINER, so add succeeds only on containers.
    */
   private Vector children;
   private Vector attributes;
   private int type;
   /**
    * Both are kept as strings; validate parses them with Integer.parseInt, and a maxOccur of "*"
    * means no upper bound.
    */
   private String minOccur;
   private String maxOccur;

   private boolean required = false;
   /**
    * Cursor for getNextChild; reset sets it back to the first child.
    */
   private int index = 0;

   private static PatternCompiler compiler = new Perl5Compiler();
   /**
    * SINGLELINE_MASK makes "." also match newlines, so multi-line PCDATA and attribute values can
    * match patterns such as ".*".
    */
   private static int COMPILE_OPTS = Perl5Compiler.SINGLELINE_MASK;


   /**
    * Set only by the two regex constructors, for PCDATA and attribute rules.
    */
   private Pattern pattern=null;

   public XMLableStructure(String name, int type, String minOccur,
      String maxOccur)
   {
      initStructure(name, type, minOccur, maxOccur);
   }
   /**
    * A TYPE_ANY rule with 1..1 occurrence; validate accepts any content when this is the first
    * child rule of a container.
    */
   public XMLableStructure() {
      initStructure("ANY", XMLable.TYPE_ANY, "1", "1");
   }
   /**
    * A PCDATA rule has no name or occurrence limits, and its children stay null, so add on it
    * throws.
    */
   public XMLableStructure(String regexpStr)
      throws MalformedPatternException
   {
      pattern = compiler.compile(regexpStr, COMPILE_OPTS);
      type = XMLable.TYPE_PCDATA;
   }
   public XMLableStructure(String name, String regexpStr, boolean required) 
      throws MalformedPatternException
   {
      this.name = name;
      this.required = required;
      pattern = compiler.compile(regexpStr, COMPILE_OPTS);
      type = XMLable.TYPE_ATTRIBUTE;
   }
   /**
    * Builds a container holding one PCDATA rule, which makes isSimple true; add throws
    * XMLableException unless type is TYPE_CONTAINER.
    */
   public XMLableStructure(String name, int type, String minOccur,
      String maxOccur, String regexpStr)
      throws MalformedPatternException, XMLableException
   {
      initStructure(name, type, minOccur, maxOccur);
      add(new XMLableStructure(regexpStr));
   }
   private void initStructure(String name, int type, String minOccur,
      String maxOccur)
   {
      this.name = name;
      if ( type == XMLable.TYPE_CONTAINER ) {
         children = new Vector();
      }
      this.type = type;
      this.minOccur = minOccur;
      this.maxOccur = maxOccur;
   }

   public boolean isSimple() {
      if (children != null && children.size() == 1) {
         if ( ((XMLableStructure)children.get(0)).getType()
              == XMLable.TYPE_PCDATA )
         {
            return true;
         }
         return false;
      }
      return false;
   }

   public boolean isRequired() {
      return required;
   }

   public void addAttribute(XMLableStructure attr) throws XMLableException {
      if (type == XMLable.TYPE_CONTAINER 
          || type == XMLable.TYPE_CONTAINER_EMPTY) 
      {
         if (attributes == null)
            attributes = new Vector();
         attributes.add(attr);
      } else {
         throw new XMLableException("XML type " + type +
            " cannot have attributes");
      }
   }

   /**
    * Returns null rather than an empty iterator when no attribute was added; validateAttributes
    * relies on that difference.
    */
   public Iterator getAttributes() {
      if (attributes == null) {
         return null;
      }
      return attributes.iterator();
   }


   /**
    * The child must be an XMLableStructure because of the cast.
    */
   public void add(Object obj) throws XMLableException {
      if (children == null ) {
         throw new XMLableException("This XMLable type cannot have children");
       }
       if (((XMLableStructure)obj).getType() 
           == XMLable.TYPE_CONTAINER || 
           ((XMLableStructure)obj).getType() == 
           XMLable.TYPE_CONTAINER_EMPTY) 
       {
          if (childrenContainerMap == null) {
             childrenContainerMap = new LinkedHashMap();
          }
          childrenContainerMap.put(((XMLableStructure)obj).getName(),
             obj);
       }
       children.add(obj);
   }
   public Object get(int i) {
      return children.get(i);
   }

   public int size() {
      return children.size();
   }

   public String getName() {
      return name;
   }

   /**
    * Returns children in order and null once the cursor passes the end; call reset to start over.
    */
   public XMLableStructure getNextChild() {
      if ( children == null || children.size() == 0) 
         return null;
      if (index < children.size() ) {
         return (XMLableStructure)children.get(index++);
      }
      return null;
   }

   public int getType() {
      return type;
   }

   public String getMinOccur() {
      return minOccur;
   }

   public String getMaxOccur() {
      return maxOccur;
   }

   public void reset()
   {
      index = 0;
   }

   public Map getChildrenContainerMap()
   {
      return childrenContainerMap;
   }

   /**
    * Recursively validates xmlable against xs and returns true on a match. On failure it stores a
    * message on xmlable and returns false.
    */
   public static boolean validate ( XMLable xmlable,
                                    XMLableStructure xs )
      throws XMLableException
   {
      if ( !validateNameAndType(xmlable, xs) ) return false;


      if ( xs.getType() == XMLable.TYPE_PCDATA ) {
         boolean result = xs.validatePcData(xmlable.pcdata);
         if ( !result ) {
         	XMLable parent = xmlable.getParent();
         	String extraMessage = "";
         	if ( parent != null )
         	{
         		extraMessage = " for element '" + parent.getElementName() +"'";
         	}
            xmlable.setValidationMessage("PCDATA '" + xmlable.pcdata + "' is not valid" + extraMessage);
        	}
        	
         return result;
      } else if ( xs.getType() == XMLable.TYPE_CONTAINER_EMPTY ) {
         return true;
      }

      XMLable[] children = xmlable.getChildren();
      int numChildren = children.length;
      int currentElementCount = 0;


      Iterator structures = xs.getChildrenStructures();
      XMLableStructure currentStructure = nextChild(structures);
      int i;

      // Only the first child rule is tested for TYPE_ANY.
      if (currentStructure != null
          && currentStructure.getType() == XMLable.TYPE_ANY) return true;

      // Walk the child structures in order, matching each against as many
      // consecutive children as its occurrence limits allow
      for 
         (
            i = 0; 
            currentStructure != null && i <= numChildren;
         )
      {
         boolean success = false;

         // The loop also runs once with i == numChildren, where success stays false, so rules left
         // after the children run out still get their minOccur checked. For example, a rule with
         // minOccur 1 and no children fails with "Minimum occurance".
         if ( i < numChildren) {
           // Rewinds the child rule's cursor before it is reused for another child.
           currentStructure.reset();
           success = validate(children[i], currentStructure);
         } 

         // Limits stay -1 for non-element rules, so the minOccur test below never fails for them
         // and the maxOccur test is skipped.
         int minOccur = -1;
         int maxOccur = -1;
         if (currentStructure.getType() == XMLable.TYPE_CONTAINER
             || currentStructure.getType()
             == XMLable.TYPE_CONTAINER_EMPTY)
         {
            minOccur = Integer.parseInt(currentStructure.getMinOccur());
            String maxOccurStr = currentStructure.getMaxOccur();
            maxOccur = (maxOccurStr.equals("*")) 
               ? -1 : Integer.parseInt(maxOccurStr);
         }

         if (success) {
            currentElementCount++;
            i++;

            // A PCDATA rule consumes exactly one child before moving on.
            if (currentStructure.getType() == XMLable.TYPE_PCDATA) {
               currentElementCount = 0;
               currentStructure = nextChild(structures);
            }

            // With maxOccur 2 and children b, b, b, the count reaches 2 after the second b; the
            // third child is also named b, so validation fails. If it is anything else, the next
            // rule takes over.
            if (maxOccur != -1 && currentElementCount == maxOccur) {
               if ( i < numChildren 
                  && XMLable.isElement(children[i]) 
                  && children[i].getElementName()
                       .equals(currentStructure.getName())) 
               {
                  xmlable.setValidationMessage(
                     "Maximum occurance of " + maxOccur + " for element '" 
                     + currentStructure.getName() + "' violated");
                  return false;
               } else {
                  currentElementCount = 0;
                  currentStructure = nextChild(structures);
               }
            }

         } else {
            // A PCDATA mismatch is final, and the child's own message is passed up to the parent.
            if (currentStructure.getType() == XMLable.TYPE_PCDATA) {
               if (i < numChildren)
                  xmlable.setValidationMessage(children[i].getValidationMessage());
               return false;
            } else {
               // When an element rule stops matching, the same child is tried again against the
               // next rule without advancing i. For rules a{0,1} then b{1,1} and the single child
               // b, rule a fails with count 0 ≥ 0, so b is tried next and matches.
               if (currentElementCount < minOccur) {
                  if (i < numChildren) {
                     xmlable.setValidationMessage(children[i].getValidationMessage());
                  } 
                  xmlable.setValidationMessage("Minimum occurance of " +
                     minOccur + " for element '" + currentStructure.getName() +
                     "' not reached");
                  return false;
               } else {
                  currentElementCount = 0;
                  currentStructure = nextChild(structures);
               }
            }
         }
      }

             // The loop ends only when the rules run out, because i never passes numChildren, so
             // any child left here matched no rule.
             if (i < numChildren) {

                // A lone empty PCDATA child is treated as no content.
                if (children[i].getXMLableType() == XMLable.TYPE_PCDATA 
                    && numChildren == 1 && children[i].pcdata.equals("")) 
                {
                   return true;
                }

                xmlable.setValidationMessage(children[i].getValidationMessage());

                // Not valid anymore since has children not in Structure
                if (XMLable.isElement(children[i])) {
                   xmlable.setValidationMessage("Extra element found: " +
                      children[i].getElementName());
                   return false;
                } else if (children[i].getXMLableType()
                        == XMLable.TYPE_PCDATA) 
                {
                   // This case also falls through to the false return below.
                   xmlable.setValidationMessage("Extra PCDATA found: " +
                      children[i].pcdata);
                } else {
                   xmlable.setValidationMessage("'" + xmlable.getElementName()
                      + "' has too many children");
                }
                return false;
             }
      return true;
   }

   /**
    * Checks that xmlable's type equals the rule's type. For element rules it also checks the name
    * and attributes. PCDATA rules pass on type alone.
    */
   public static boolean validateNameAndType(  XMLable xmlable, 
                                               XMLableStructure xs )
      throws XMLableException
   {
      int xmlType = xmlable.getXMLableType();
      int xsType = xs.getType();

      if ( xmlType != xsType ) {
         // The message depends on which side is PCDATA or an empty element; any other mismatch
         // gets the container-versus-empty message.
         if (xmlType == XMLable.TYPE_PCDATA) {
            xmlable.setValidationMessage("Expected element '" 
               + xs.getName() + "', but got PCDATA '" + xmlable.pcdata 
               + "' instead");
         } else if (xsType == XMLable.TYPE_PCDATA) {
            xmlable.setValidationMessage("Expected PCDATA, but got element '" 
               + xmlable.getElementName() + "' instead");
         } else if (xsType == XMLable.TYPE_CONTAINER_EMPTY) {
            xmlable.setValidationMessage("Expected empty element '" 
               + xs.getName() + "', but got container element '" 
               + xmlable.getElementName() + "' instead");
         } else {
            xmlable.setValidationMessage("Expected container element '" 
               + xs.getName() + "', but got empty element '" 
               + xmlable.getElementName() + "' instead");
         }
         return false;
      }

      if ( xsType == XMLable.TYPE_CONTAINER 
            || xsType == XMLable.TYPE_CONTAINER_EMPTY ) 
      { 
         if ( !xs.getName().equals(xmlable.getElementName()) )  
         {
            xmlable.setValidationMessage("Expected element of name '" 
               + xs.getName() + "', but got '" 
               + xmlable.getElementName() + "' instead");
          return false;
         }

         if ( !validateAttributes(xmlable, xs) )
            return false;
      }

      return true;
   }

   public static boolean validateAttributes(
                              XMLable xml, 
                              XMLableStructure xs)
         throws XMLableException
   {
     // Works on a copy so that removing matched names below leaves the XMLable's own attribute map
     // unchanged.
     Map xmlAtts = null;
     if ( xml.getAttributes() != null )
         xmlAtts = new LinkedHashMap(xml.getAttributes());
     Iterator xsAtts = xs.getAttributes();

     // Handles the cases where either side has no attributes. With none given, the element is
     // valid only if no declared attribute is required.
     if ( xmlAtts != null && xsAtts == null ) {
         xml.setValidationMessage(
            "Element '" + xml.getElementName() 
            + "' should not have attributes");
         return false;
     } else if ( xmlAtts == null && xsAtts != null) {
        boolean attrsRequired = false;
        while (xsAtts.hasNext()) {
           XMLableStructure xsAtt = (XMLableStructure)xsAtts.next();
           attrsRequired |= xsAtt.isRequired();
           if (attrsRequired) break;
        }
        if (!attrsRequired) {
           return true;
        } else {
           xml.setValidationMessage(
              "Element '" + xml.getElementName() 
              + "' requires attributes");
           return false;
        }
     } else if ( xmlAtts == null && xsAtts == null ) {
        return true;
     }

     xsAtts = xs.getAttributes();
     while (xsAtts.hasNext()) {
        XMLableStructure xsAtt = (XMLableStructure)xsAtts.next();
        String xsAttName = xsAtt.getName();
        String xmlAttValue = (String)xmlAtts.get(xsAttName);

        if (xmlAttValue == null && xsAtt.isRequired()) {
           xml.setValidationMessage(
              "Element '" + xml.getElementName() 
              + "' requires attribute '" + xsAttName + "'");
           return false;
        } else if (xmlAttValue == null && !xsAtt.isRequired()) {
           continue;
        }

        // Removing each matched name leaves only undeclared attributes for the size check below.
        // For example, with id declared and id and x given, x remains and is reported as extra.
        xmlAtts.remove(xsAttName);
        if (!xsAtt.validateAttribute(xmlAttValue)) {
           xml.setValidationMessage(
              "Element '" + xml.getElementName() + "', attribute '"
              + xsAttName + "=\"" + xmlAttValue + "\"' " 
              + "is not valid");
           return false;
        }
     }

     if (xmlAtts.size() > 0) {
        xml.setValidationMessage(
           "Element '" + xml.getElementName() + "' has extra attributes");
        return false;
     }
     return true;
   }


   /**
    * Perl5Matcher.matches requires the whole string to match the pattern, not just a substring.
    * The call throws for rules that are not PCDATA.
    */
   public boolean validatePcData ( String pcdata )
      throws XMLableException
   {
      if ( type == XMLable.TYPE_PCDATA && pattern != null ){
         PatternMatcher matcher = new Perl5Matcher();
         return matcher.matches(pcdata, pattern);
      }

      throw new XMLableException("This XMLableStructure is not PCDATA");
   }

   /**
    * Same whole-string match as validatePcData, but only for attribute rules.
    */
   public boolean validateAttribute(String value)
         throws XMLableException
   {
      if ( type == XMLable.TYPE_ATTRIBUTE && pattern != null ){
         PatternMatcher matcher = new Perl5Matcher();
         return matcher.matches(value, pattern);
      }

         throw new XMLableException("This XMLableStructure is not an ATTRIBUTE");
   }

   /**
    * Returns the source text of the compiled pattern.
    */
   public String getPattern() {
      return pattern.getPattern();
   }

   public Iterator getChildrenStructures()
   {
      return children.iterator();
   }

   /**
    * Returns null when the iterator is exhausted, which ends the loop in validate.
    */
   public static XMLableStructure nextChild(Iterator it) {
      if (it.hasNext()) {
         return (XMLableStructure)it.next();
      }
      return null;
   }

   
}
