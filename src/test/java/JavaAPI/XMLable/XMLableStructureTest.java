/*
 * Tests XMLableStructure by building small trees with the element, empty and text helpers and
 * checking them against structures such as paragraph(), which builds a new structure on each call.
 * Most failures are checked by the exact message left on the root node or on a child. messageOf()
 * reads that message after asserting that validate() returned false. Other tests cover
 * construction errors, single-value pattern checks and reading a structure's parts back.
 */
package JavaAPI.XMLable;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.apache.oro.text.regex.MalformedPatternException;
import org.junit.Test;

public class XMLableStructureTest {

   /**
    * Children are added through XMLable.add(), so each child's parent is set.
    */
   static XMLable element(String name, XMLable... children) {
      XMLable element = new XMLable(name, XMLable.TYPE_CONTAINER);
      for (XMLable child : children)
         element.add(child);
      return element;
   }

   static XMLable empty(String name) {
      return new XMLable(name, XMLable.TYPE_CONTAINER_EMPTY);
   }

   static XMLable text(String pcdata) {
      return new XMLable(pcdata);
   }

   /** <p><b>1..2</b><br/>0..1</p> with attribute id (required) and lang (optional). */
   static XMLableStructure paragraph() throws Exception {
      XMLableStructure p = new XMLableStructure("p", XMLable.TYPE_CONTAINER,
         "1", "1");
      p.addAttribute(new XMLableStructure("id", "[0-9]+", true));
      p.addAttribute(new XMLableStructure("lang", "en|de", false));
      p.add(new XMLableStructure("b", XMLable.TYPE_CONTAINER, "1", "2",
         "[a-z]+"));
      p.add(new XMLableStructure("br", XMLable.TYPE_CONTAINER_EMPTY, "0", "1"));
      return p;
   }

   /**
    * "7" matches the "[0-9]+" rule that paragraph() gives id.
    */
   static XMLable withId(XMLable element) {
      element.setAttribute("id", "7");
      return element;
   }

   @Test
   public void describeStructureErrorPaths() throws Exception {
      try {
         // A structure for an empty element refuses content.
         new XMLableStructure("br", XMLable.TYPE_CONTAINER_EMPTY, "0", "1")
            .add(new XMLableStructure(".*"));
         fail("add() on an empty element");
      } catch (XMLableException expected) {
      }
      try {
         // A PCDATA structure refuses attributes.
         new XMLableStructure(".*").addAttribute(
            new XMLableStructure("id", ".*", true));
         fail("addAttribute() on PCDATA");
      } catch (XMLableException expected) {
      }
      try {
         // A bad pattern fails when the structure is built, with the regex library's own
         // exception.
         new XMLableStructure("[a-");
         fail("bad regexp");
      } catch (MalformedPatternException expected) {
      }
   }

   @Test
   public void validateTree() throws Exception {
      assertTrue(XMLableStructure.validate(
         withId(element("p", element("b", text("bold")), empty("br"))),
         paragraph()));

      XMLable tree = withId(element("p", element("b", text("Bold"))));
      // The only b holds "Bold", which fails "[a-z]+". The invalid b is not counted toward the
      // minimum of 1, so the root reports the occurrence error and the child keeps the PCDATA
      // error.
      assertFalse(XMLableStructure.validate(tree, paragraph()));
      assertEquals("Minimum occurance of 1 for element 'b' not reached",
         tree.getValidationMessage());
      assertEquals("PCDATA 'Bold' is not valid for element 'b'",
         tree.getChildren()[0].getValidationMessage());

      XMLableStructure noContent = new XMLableStructure("p",
         XMLable.TYPE_CONTAINER, "1", "1");
      // A structure with no children accepts an empty p but rejects any child element.
      assertTrue(XMLableStructure.validate(element("p"), noContent));
      assertEquals("Extra element found: i",
         messageOf(element("p", empty("i")), noContent));
   }

   @Test
   public void checkOneValue() throws Exception {
      XMLableStructure pcdata = new XMLableStructure("a.c");
      // The test expects the dot to match a newline. "xabcx" failing shows that a match must cover
      // the whole text.
      assertTrue(pcdata.validatePcData("a\nc"));
      assertFalse(pcdata.validatePcData("xabcx"));
      XMLableStructure id = new XMLableStructure("id", "[0-9]+", true);
      assertTrue(id.validateAttribute("42"));
      assertFalse(id.validateAttribute("42a"));
      // Each value check belongs to one kind of structure, and calling the other one throws.
      try {
         id.validatePcData("42");
         fail("validatePcData() on an attribute");
      } catch (XMLableException expected) {
      }
      try {
         pcdata.validateAttribute("abc");
         fail("validateAttribute() on PCDATA");
      } catch (XMLableException expected) {
      }
   }

   @Test
   public void readStructureBack() throws Exception {
      XMLableStructure p = paragraph();
      XMLableStructure b = (XMLableStructure)p.getChildrenContainerMap().get("b");
      assertTrue(b.isSimple());
      assertFalse(p.isSimple());
      // getNextChild() works as a cursor over b's content. It returns null once the content is
      // used up, and reset() starts it again at get(0).
      assertEquals("[a-z]+", b.getNextChild().getPattern());
      assertNull(b.getNextChild());
      b.reset();
      assertSame(b.get(0), b.getNextChild());

      Iterator children = p.getChildrenStructures();
      // nextChild() returns null at the end instead of throwing.
      assertSame(b, XMLableStructure.nextChild(children));
      assertEquals("br", XMLableStructure.nextChild(children).getName());
      assertNull(XMLableStructure.nextChild(children));

      Iterator attributes = p.getAttributes();
      // Attributes come back in the order they were added: id, then lang.
      assertTrue(((XMLableStructure)attributes.next()).isRequired());
      assertFalse(((XMLableStructure)attributes.next()).isRequired());
      // A structure with no attributes returns null, not an empty iterator.
      assertNull(b.getAttributes());
   }

   /**
    * Asserts that validation failed, so every call also checks the result.
    */
   static String messageOf(XMLable tree, XMLableStructure structure)
      throws Exception
   {
      assertFalse(XMLableStructure.validate(tree, structure));
      return tree.getValidationMessage();
   }

   @Test
   public void occurrence() throws Exception {
      assertEquals("Minimum occurance of 1 for element 'b' not reached",
         messageOf(withId(element("p", empty("br"))), paragraph()));
      // Three b elements go past the maximum of 2.
      assertEquals("Maximum occurance of 2 for element 'b' violated",
         messageOf(withId(element("p", element("b", text("x")),
            element("b", text("y")), element("b", text("z")))), paragraph()));

      XMLableStructure list = new XMLableStructure("list",
         XMLable.TYPE_CONTAINER, "1", "1");
      // A maximum of "*" sets no upper bound, so four li elements pass.
      list.add(new XMLableStructure("li", XMLable.TYPE_CONTAINER_EMPTY, "0", "*"));
      assertTrue(XMLableStructure.validate(element("list",
         empty("li"), empty("li"), empty("li"), empty("li")), list));
   }

   @Test
   public void nameAndType() throws Exception {
      XMLableStructure p = paragraph();
      assertEquals("Expected element of name 'p', but got 'div' instead",
         messageOf(element("div"), p));
      assertEquals("Expected container element 'p', but got empty element 'p' instead",
         messageOf(empty("p"), p));
      // p.get(1) is the br structure and p.get(0) is b, in the order paragraph() added them.
      assertEquals("Expected empty element 'br', but got container element 'br' instead",
         messageOf(element("br"), (XMLableStructure)p.get(1)));
      assertEquals("Expected element 'p', but got PCDATA 'x' instead",
         messageOf(text("x"), p));
      assertEquals("Expected PCDATA, but got element 'i' instead",
         messageOf(element("b", element("i")), (XMLableStructure)p.get(0)));
      assertTrue(XMLableStructure.validateNameAndType(withId(element("p")), p));
   }

   @Test
   public void attributes() throws Exception {
      XMLableStructure p = paragraph();
      // An element with no attributes at all gets a different message than one that lacks a single
      // required attribute.
      assertEquals("Element 'p' requires attributes",
         messageOf(element("p"), p));
      XMLable tree = element("p");
      tree.setAttribute("lang", "en");
      assertEquals("Element 'p' requires attribute 'id'", messageOf(tree, p));
      tree.setAttribute("id", "x");
      assertEquals("Element 'p', attribute 'id=\"x\"' is not valid",
         messageOf(tree, p));
      tree.setAttribute("id", "1");
      assertTrue(XMLableStructure.validateAttributes(tree, p));
      // Any attribute that is not described is rejected, even when all described ones are valid.
      tree.setAttribute("style", "bold");
      assertEquals("Element 'p' has extra attributes", messageOf(tree, p));
      // br is described without attributes, so the id set by withId() is rejected.
      assertEquals("Element 'br' should not have attributes",
         messageOf(withId(empty("br")), (XMLableStructure)p.get(1)));

      XMLableStructure optional = new XMLableStructure("q",
         XMLable.TYPE_CONTAINER_EMPTY, "1", "1");
      optional.addAttribute(new XMLableStructure("lang", "en", false));
      // An optional attribute may be left out even when the element has no attributes at all.
      assertTrue(XMLableStructure.validateAttributes(empty("q"), optional));
   }

   @Test
   public void contentRules() throws Exception {
      XMLableStructure b = new XMLableStructure("b", XMLable.TYPE_CONTAINER,
         "1", "1", "[a-z]+");
      assertEquals("PCDATA '42' is not valid for element 'b'",
         messageOf(element("b", text("42")), b));
      assertEquals("Extra PCDATA found: y",
         messageOf(element("b", text("x"), text("y")), b));
      assertEquals("Extra element found: i",
         messageOf(withId(element("p", element("b", text("x")), empty("i"))),
            paragraph()));

      XMLableStructure any = new XMLableStructure("any",
         XMLable.TYPE_CONTAINER, "1", "1");
      // A structure built with no arguments lets the container hold mixed text and elements, as
      // checked below.
      any.add(new XMLableStructure());
      assertTrue(XMLableStructure.validate(
         element("any", text("x"), element("y")), any));

      XMLableStructure optional = new XMLableStructure("o",
         XMLable.TYPE_CONTAINER, "1", "1");
      optional.add(new XMLableStructure("i", XMLable.TYPE_CONTAINER_EMPTY, "0", "1"));
      // An empty text child is accepted where only an optional element is described.
      assertTrue(XMLableStructure.validate(element("o", text("")), optional));
   }

   @Test
   public void missingTextAfterElementIsInvalid() throws Exception {
      XMLableStructure p = new XMLableStructure("p", XMLable.TYPE_CONTAINER,
         "1", "1");
      p.add(new XMLableStructure("b", XMLable.TYPE_CONTAINER_EMPTY, "1", "1"));
      p.add(new XMLableStructure(".*"));
      // No text node follows the b, so validation fails even though ".*" would match empty text.
      assertFalse(XMLableStructure.validate(element("p", empty("b")), p));
   }
}
