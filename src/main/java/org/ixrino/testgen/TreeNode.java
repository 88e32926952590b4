/*
 * A node of the API path tree built by TestCodeGen.parseTree, holding its full path, its children
 * and its operations by HTTP method. The tree can be drawn as text or split into root-to-node
 * chains for generation.
 */
package org.ixrino.testgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
    /**
     * Full concatenated path, which is empty only for the root.
     */
    private String path;
    private List<TreeNode> children;
    private Map<OperationMethod, Operations> methods;

    /**
     * Draws this node, then its children depth first, then its methods indented beneath it. The
     * last child is drawn as a tail, and a tail's descendants get blank indentation instead of a
     * vertical bar. children and methods must be non-null, as parseTree sets them.
     */
    private void prettyPrintTree(StringBuilder sb, String prefix, boolean isTail) {
        sb.append(prefix)
                .append(isTail ? "└── " : "├── ")
                .append(path.isEmpty() ? "/" : path)
                .append("\n");

        for (int i = 0; i < children.size() - 1; i++) {
            children.get(i).prettyPrintTree(sb, prefix + (isTail ? "    " : "│   "), false);
        }

        if (!children.isEmpty()) {
            children.get(children.size() - 1).prettyPrintTree(sb, prefix + (isTail ? "    " : "│   "), true);
        }

        if (!methods.isEmpty()) {
            methods.forEach((method, details) ->
                    sb.append(prefix)
                            .append(isTail ? "    " : "│   ")
                            .append(method)
                            .append(": ")
                            .append(details)
                            .append("\n")
            );
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        prettyPrintTree(sb, "", true);
        return sb.toString();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public Map<OperationMethod, Operations> getMethods() {
        return methods;
    }

    public void setMethods(Map<OperationMethod, Operations> methods) {
        this.methods = methods;
    }

    /**
     * Depth-first walk that uses pathNodeMap as a stack of ancestors. Each non-root node adds
     * itself, records a copy, recurses, then removes itself so its siblings don't inherit it.
     * Example: root → /a → /a/b gives [{/a}, {/a, /a/b}]. The root's empty path is never added.
     */
    public List<Map<String, TreeNode>> collectPathNodeMaps(TreeNode node, Map<String, TreeNode> pathNodeMap) {
        List<Map<String, TreeNode>> pathNodeMaps = new ArrayList<>();
        if (!node.getPath().isEmpty()) {
            pathNodeMap.put(node.getPath(), node);
            pathNodeMaps.add(new LinkedHashMap<>(pathNodeMap));
        }
        for (TreeNode child : node.getChildren()) {
            pathNodeMaps.addAll(collectPathNodeMaps(child, pathNodeMap));
        }

        if (!node.getPath().isEmpty()) {
            pathNodeMap.remove(node.getPath());
        }
        return pathNodeMaps;
    }
}
