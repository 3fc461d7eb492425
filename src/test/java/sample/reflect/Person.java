package sample.reflect;

/**
 * A base-level class for the reflection tests: public fields and two methods.
 */
public class Person {
    public static int count;
    public String name;
    /**
     * Private, so it is read only through getAge.
     */
    private int age;

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
        // Static, so it counts all constructions in this class loader.
        count++;
    }

    public int getAge() {
        return age;
    }

    public String greet(String other) {
        return "Hello " + other + ", I am " + name;
    }
}
