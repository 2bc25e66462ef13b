/*
 * Sorts schema nodes by their compareTo and checks that order numbers of zero and up come first,
 * ascending, with negative ones after them.
 */
package com.evvizo.jingitcore.model.flow;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Form fields sort by their order numbers, those with a negative number last. */
public class DynamicFormSchemaModelTest {

    /**
     * Parses a minimal string-typed node, then sets its key and order number directly.
     */
    private static DynamicFormSchemaModel node(final String key, final int orderNum) {
        final DynamicFormSchemaModel node = new Gson().fromJson("{\"type\":\"string\"}", DynamicFormSchemaModel.class);
        node.setKey(key);
        node.setOrderNum(orderNum);
        return node;
    }

    @Test
    public void negativeOrderNumbersSortLast() {
        // The two negative nodes come out as late (-1) before later (-5). That matches both their
        // input order under the stable sort and a descending order, and the test does not tell the
        // two apart.
        final List<DynamicFormSchemaModel> nodes = new ArrayList<>(Arrays.asList(node("late", -1), node("second", 2),
                node("later", -5), node("first", 0)));
        Collections.sort(nodes);
        final List<String> keys = new ArrayList<>();
        for (final DynamicFormSchemaModel node : nodes) {
            keys.add(node.getKey());
        }
        assertEquals(Arrays.asList("first", "second", "late", "later"), keys);
    }
}
