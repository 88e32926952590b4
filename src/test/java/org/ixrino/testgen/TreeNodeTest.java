/*
 * Checks that collectPathNodeMaps returns, in depth-first order, one map per non-root node, keyed
 * by path from its top-level ancestor down to itself.
 */
package org.ixrino.testgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TreeNodeTest {

    @Test
    void collectPathNodeMapsGivesOneAncestorChainPerNonRootNode() {
        TreeNode root = node("", node("/a", node("/a/b")), node("/c"));

        // Starts from the root with an empty chain; the root's empty path never appears as a key.
        List<Map<String, TreeNode>> maps = root.collectPathNodeMaps(root, new LinkedHashMap<>());

        assertEquals(List.of(List.of("/a"), List.of("/a", "/a/b"), List.of("/c")),
                maps.stream().map(map -> List.copyOf(map.keySet())).toList());
    }

    private static TreeNode node(String path, TreeNode... children) {
        TreeNode node = new TreeNode();
        node.setPath(path);
        node.setChildren(new ArrayList<>(List.of(children)));
        return node;
    }
}
