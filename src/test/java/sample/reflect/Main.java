/*
 * Creates a Person from the first argument or "Ann", prints its age, a greeting and its rewritten
 * name. If the object implements Metalevel, it builds a second Person through the class
 * metaobject. It then prints the static count.
 */
package sample.reflect;

import javassist.tools.reflect.ClassMetaobject;
import javassist.tools.reflect.Metalevel;

/**
 * The application run by the reflection tests.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        Person p = new Person(args.length > 0 ? args[0] : "Ann", 30);
        System.out.println("age " + p.getAge());
        System.out.println(p.greet("Bob"));
        p.name = "Eve";
        System.out.println("name " + p.name);
        if (p instanceof Metalevel) {
            ClassMetaobject cm = ((Metalevel)p)._getClass();
            // The arguments match the (String, int) constructor, and 7 is boxed to an Integer.
            Person q = (Person)cm.newInstance(new Object[] { "Kim", 7 });
            System.out.println("new " + q.getAge() + " of " + cm.getName());
        }
        System.out.println("count " + Person.count);
    }
}
