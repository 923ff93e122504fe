package org.objectweb.jorm.facility.naming.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.jorm.type.api.PType;
import org.objectweb.jorm.type.api.PTypeSpace;

/**
 * A type of the example's caller, and the space that creates the types: a type created with
 * super types becomes a subtype of each of them.
 */
public class ExamplePType implements PType {

    private final String name;
    private final List<PType> subTypes = new ArrayList<>();

    ExamplePType(String name) {
        this.name = name;
    }

    public PType[] getSubTypes() {
        return subTypes.toArray(new PType[0]);
    }

    public String getJormName() {
        return name;
    }

    public static class Space implements PTypeSpace {

        private final Map<String, ExamplePType> types = new HashMap<>();

        public PType createPType(String name, String[][] superTypes) {
            ExamplePType t = types.computeIfAbsent(name, ExamplePType::new);
            for (String[] path : superTypes) {
                for (String s : path) {
                    types.computeIfAbsent(s, ExamplePType::new).subTypes.add(t);
                }
            }
            return t;
        }
    }
}
