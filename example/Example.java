/*
 * Builds one structure description, then builds four trees that differ by a single parameter and
 * checks each against it, so each invalid tree breaks exactly one rule. For a failed check it
 * prints the root's message and then any messages left on the root's direct children.
 */
import JavaAPI.XMLable.XMLable;
import JavaAPI.XMLable.XMLableStructure;

/**
 * Describes a shopping list, then validates one valid tree and three
 * invalid ones against it, printing each result and its message.
 * <pre>
 * &lt;list owner="..." [sorted="yes|no"]&gt;
 *    &lt;item&gt;lower-case text&lt;/item&gt;  (1 to 3 times)
 *    &lt;done/&gt;                        (0 or 1 time)
 * &lt;/list&gt;
 * </pre>
 */
public class Example {
   public static void main(String[] args) throws Exception {
      XMLableStructure list = new XMLableStructure("list",
         XMLable.TYPE_CONTAINER, "1", "1");
      // Required with a pattern, so "Ann" passes and a tree built with a null owner fails.
      list.addAttribute(new XMLableStructure("owner", "[A-Z][a-z]+", true));
      list.addAttribute(new XMLableStructure("sorted", "yes|no", false));
      list.add(new XMLableStructure("item", XMLable.TYPE_CONTAINER, "1", "3",
         "[a-z ]+"));
      list.add(new XMLableStructure("done", XMLable.TYPE_CONTAINER_EMPTY,
         "0", "1"));

      check("valid list", tree("Ann", 2, "milk"), list);
      check("no owner", tree(null, 2, "milk"), list);
      // "Milk!" breaks the "[a-z ]+" text rule twice, with the capital M and the '!'.
      check("item text 'Milk!'", tree("Ann", 1, "Milk!"), list);
      // Four items go past the maximum of "3" given for item.
      check("four items", tree("Ann", 4, "milk"), list);
   }

   static XMLable tree(String owner, int items, String text) {
      XMLable list = new XMLable("list", XMLable.TYPE_CONTAINER);
      if (owner != null)
         list.setAttribute("owner", owner);
      // Always "no", which matches "yes|no", so this optional attribute never causes a failure.
      list.setAttribute("sorted", "no");
      for (int i = 0; i < items; i++) {
         XMLable item = new XMLable("item", XMLable.TYPE_CONTAINER);
         item.add(new XMLable(text));
         list.add(item);
      }
      list.add(new XMLable("done", XMLable.TYPE_CONTAINER_EMPTY));
      return list;
   }

   static void check(String what, XMLable tree, XMLableStructure structure)
      throws Exception
   {
      boolean valid = XMLableStructure.validate(tree, structure);
      System.out.println(what + ": " + valid
         + (valid ? "" : " - " + tree.getValidationMessage()));
      XMLable[] children = tree.getChildren();
      // The loop runs only after a failure and looks one level down. Children without a message
      // are skipped.
      for (int i = 0; !valid && i < children.length; i++) {
         if (children[i].getValidationMessage() != null)
            System.out.println("   " + children[i].getElementName() + ": "
               + children[i].getValidationMessage());
      }
   }
}
