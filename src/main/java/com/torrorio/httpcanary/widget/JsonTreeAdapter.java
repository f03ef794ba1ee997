/*
 * Builds a collapsible tree from a Gson JsonElement and shows it as a flat RecyclerView list, one
 * row per visible node. The constructor turns the element into TreeNode subclasses with unique
 * ids. flattenVisibleRows then walks that tree depth-first and emits a VisibleRow for each node
 * not hidden under a collapsed object or array. Rows keep only a node id, so a toggle click finds
 * the node with findNodeById, flips its expanded flag, rebuilds the whole row list and refreshes
 * the adapter. Label clicks pass the row text to itemClickListener, which must be assigned before
 * any label is tapped.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrorio.common.util.SpannableBuilder;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JsonTreeAdapter extends RecyclerView.Adapter {
    /**
     * Shared character table for the outer decode, read in three slices with their own keys: 0–3
     * is the suffix appended by styleLabel, 3–7 the root object label and 7–12 the root array
     * label.
     */
    private static short[] encodedChars = {-8708, -8730, -8708, -9638, -9661, -9633, -9634, -2851, -2876, -2856, -2855, -2899};

    /**
     * Null when the constructor's element is not an object, array, primitive or JsonNull,
     * including a Java null; flattenVisibleRows then yields no rows.
     */
    public final TreeNode rootNode;
    /**
     * Replaced as a whole on every toggle rather than edited in place; getItemCount and
     * onBindViewHolder read whichever list is current.
     */
    public List<VisibleRow> visibleRows;
    /**
     * Assigned from outside; onLabelClick calls it without a null check.
     */
    public JsonRecyclerView.JsonItemClickListener itemClickListener;

    private final Context context;

    /**
     * One mutable counter is passed down the whole buildNode recursion so ids stay unique across
     * the tree; it starts at 0, so the first id handed out is 1.
     */
    private static final class IdCounter {
        private int count;
    }

    // XORs a slice of the encoded table with the key to rebuild a string.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            int encoded = encodedChars[start + i];
            char decoded = (char) (encoded ^ key);
            chars[i] = decoded;
        }
        return new String(chars);
    }

    /**
     * Nodes start expanded, so a freshly built tree shows every row.
     */
    public static class TreeNode {
        int nodeId;
        String key;
        int depth;
        boolean expanded;

        private TreeNode(int nodeId, int depth) {
            this.nodeId = nodeId;
            this.depth = depth;

            key = null;
            expanded = true;
        }
    }

    private static final class ObjectNode extends TreeNode {
        /**
         * Filled from a LinkedHashMap in buildNode, so child rows follow the object's own key
         * order.
         */
        Map<String, TreeNode> children;

        private ObjectNode(int nodeId, int depth, Map<String, TreeNode> children) {
            super(nodeId, depth);
            this.children = children;
        }
    }

    private static final class ArrayNode extends TreeNode {
        List<TreeNode> children;

        private ArrayNode(int nodeId, int depth, List<TreeNode> children) {
            super(nodeId, depth);
            this.children = children;
        }
    }

    private static final class PrimitiveNode extends TreeNode {
        /**
         * 0 number, 1 boolean, 2 string, 3 anything else, as set in buildNode; addNodeRows maps
         * each code to a color.
         */
        int valueType;
        String valueText;

        private PrimitiveNode(int nodeId, int depth, int valueType, String valueText) {
            super(nodeId, depth);
            this.valueType = valueType;
            this.valueText = valueText;
        }
    }

    private static final class NullNode extends TreeNode {
        private static short[] encodedChars = {5656, 5635, 5658, 5658};

        /**
         * Computed per instance from this class's own table and key, which shadow the outer
         * encodedChars and decode; it is the value text shown for a JSON null.
         */
        String text = decode(0, 4, 5750);

        // XORs a slice of the encoded table with the key to rebuild a string.
        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                int encoded = encodedChars[start + i];
                char decoded = (char) (encoded ^ key);
                chars[i] = decoded;
            }
            return new String(chars);
        }

        private NullNode(int nodeId, int depth) {
            super(nodeId, depth);
        }
    }

    public JsonTreeAdapter(Context context, com.google.gson.JsonElement element) {
        this.context = context;
        // The tree must exist before flattening, because flattenVisibleRows reads rootNode.
        rootNode = buildNode(new IdCounter(), 0, element);
        visibleRows = flattenVisibleRows();
    }

    /**
     * Recurses into the children before creating the parent, so ids are assigned post-order. For
     * {"a":1,"b":[2]} the value 1 gets id 1, the 2 id 2, the array id 3 and the object id 4. Depth
     * is 0 at the root and grows by one per level. An element of no handled kind returns null.
     */
    private TreeNode buildNode(IdCounter idCounter, int depth, com.google.gson.JsonElement element) {
        TreeNode node = null;
        if (element instanceof com.google.gson.JsonObject) {
            com.google.gson.JsonObject object = element.getAsJsonObject();
            Map<String, TreeNode> children = new LinkedHashMap<>();
            for (Map.Entry<String, com.google.gson.JsonElement> entry : object.entrySet()) {
                children.put(entry.getKey(), buildNode(idCounter, depth + 1, entry.getValue()));
            }
            node = new ObjectNode(++idCounter.count, depth, children);
        } else if (element instanceof com.google.gson.JsonArray) {
            Iterator<com.google.gson.JsonElement> iterator = element.getAsJsonArray().iterator();
            List<TreeNode> children = new ArrayList<>();
            while (iterator.hasNext()) {
                children.add(buildNode(idCounter, depth + 1, iterator.next()));
            }
            node = new ArrayNode(++idCounter.count, depth, children);
        } else if (element instanceof com.google.gson.JsonPrimitive) {
            int type;
            com.google.gson.JsonPrimitive primitive = element.getAsJsonPrimitive();
            // Checks run in this order, so a primitive matching none of number, boolean or string
            // falls through to code 3.
            if (primitive.isNumber()) {
                type = 0;
            } else if (primitive.isBoolean()) {
                type = 1;
            } else if (primitive.isString()) {
                type = 2;
            } else {
                type = 3;
            }
            // The value is kept only as text; the type code alone decides its color later.
            node = new PrimitiveNode(++idCounter.count, depth, type, primitive.getAsString());
        } else if (element instanceof com.google.gson.JsonNull) {
            node = new NullNode(++idCounter.count, depth);
        }
        return node;
    }


    /**
     * Depth-first search that checks the node before its children and returns the first match, or
     * null if no node has the id. Primitive and null nodes end the recursion.
     */
    private TreeNode findNodeById(TreeNode node, int nodeId) {
        if (node.nodeId == nodeId) {
            return node;
        }

        TreeNode result = null;
        if (node instanceof ObjectNode) {
            for (TreeNode child : ((ObjectNode) node).children.values()) {
                if (child != null) {
                    result = findNodeById(child, nodeId);
                    // Stops at the first hit; ids are unique, so later branches need no search.
                    if (result != null) return result;
                }
            }
        } else if (node instanceof ArrayNode) {
            for (TreeNode child : ((ArrayNode) node).children) {
                if (child != null) {
                    result = findNodeById(child, nodeId);
                    if (result != null) return result;
                }
            }
        }
        return result;
    }

    @Override
    public final int getItemCount() {
        return visibleRows.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout009d, parent, false);
        return new RowViewHolder(view);
    }

    final class RowViewHolder extends RecyclerView.ViewHolder {
        private JsonLinearLayout rowLayout;
        private View toggleArea;
        private View rowBackground;
        private ImageView arrowIcon;
        private TextView labelView;

        RowViewHolder(View itemView) {
            super(itemView);
            // The layout's root view must be a JsonLinearLayout, or this cast throws.
            rowLayout = (JsonLinearLayout) itemView;
            toggleArea = itemView.findViewById(R.id.id016d);
            rowBackground = itemView.findViewById(R.id.id016b);
            arrowIcon = itemView.findViewById(R.id.id016c);
            labelView = itemView.findViewById(R.id.id016e);
        }
    }

    /**
     * Wraps the label, colors it, and appends the three-character suffix from the shared table in
     * a second color. Array labels use it, and so do keys in front of primitive and null values,
     * but object rows do not.
     */
    private CharSequence styleLabel(CharSequence label) {
        SpannableBuilder spannableBuilder = new SpannableBuilder(label);
        spannableBuilder.style();
        spannableBuilder.setTextColor(resolveColor(R.color.color00ea));
        spannableBuilder.append(new SpannableBuilder(decode(0, 3, -8740)).setTextColor(resolveColor(R.color.color00e7)).spannable);
        return spannableBuilder.spannable;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RowViewHolder viewHolder = (RowViewHolder) holder;
        int indentPx = context.getResources().getDimensionPixelOffset(R.dimen.dimen009f);
        final VisibleRow row = visibleRows.get(position);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dimen00a0);
        // Left inset grows with depth: depth 3 with a 16 px step gives 48 px. Extra top padding
        // goes only on the first row and extra bottom padding only on the last, so a one-row list
        // gets both.
        viewHolder.rowLayout.setPadding(row.depth * indentPx, position == 0 ? padding : 0, 0, (position + 1) == getItemCount() ? padding : 0);

        // The row layout receives the ancestor depths collected during flattening plus the indent
        // step; setWillNotDraw(false) lets its onDraw run.
        viewHolder.rowLayout.markedPositions = row.markedDepths;
        viewHolder.rowLayout.itemStep = indentPx;
        viewHolder.rowLayout.setWillNotDraw(false);

        viewHolder.labelView.setText(row.label);
        viewHolder.labelView.setClickable(position != 0);
        // The lambda captures this row, so a recycled holder reports the label of the row last
        // bound to it.
        viewHolder.labelView.setOnClickListener(v -> onLabelClick(row, v));

        // row.isLastChild comes from the add*Rows methods, so this background
        // follows last-child status, not expand state.
        viewHolder.rowBackground.setBackgroundResource(row.isLastChild ? R.drawable.draw0150 : R.drawable.draw014f);
        // Primitive and null rows are built with expandable false, so their arrow is hidden but
        // still occupies its space, since INVISIBLE is used rather than GONE.
        viewHolder.arrowIcon.setVisibility(row.expandable ? View.VISIBLE : View.INVISIBLE);
        viewHolder.arrowIcon.setImageResource(row.expandedIcon ? R.drawable.draw014d : R.drawable.draw014c);
        // Non-expandable rows clear any listener left from an earlier binding of this recycled
        // holder.
        viewHolder.toggleArea.setOnClickListener(row.expandable ? v -> onToggleClick(row, v) : null);
        // Runs after setOnClickListener, which would itself make the view clickable, so the root
        // row's toggle stays disabled.
        viewHolder.toggleArea.setClickable(position != 0);
    }

    /**
     * Rows hold only ids, so the node is found again by search. Flipping one flag leaves the
     * descendants' own flags alone, so collapsing and reopening a node restores its children as
     * they were. The full list is rebuilt and the whole adapter refreshed, rather than inserting
     * or removing a range.
     */
    private void onToggleClick(VisibleRow row, View v) {
        TreeNode targetNode = findNodeById(rootNode, row.nodeId);
        if (targetNode == null) {
            return;
        }

        targetNode.expanded = !targetNode.expanded;
        visibleRows = flattenVisibleRows();
        notifyDataSetChanged();
    }

    private void onLabelClick(VisibleRow row, View v) {
        itemClickListener.onJsonItemClick(row.label.toString());
    }

    /**
     * Sets the flag on every descendant but not on node itself. It neither rebuilds visibleRows
     * nor notifies the adapter, so callers must call flattenVisibleRows, assign the result and
     * refresh before the change appears.
     */
    public final void setExpandedRecursive(TreeNode node, boolean expanded) {
        if (node instanceof ObjectNode) {
            for (TreeNode child : ((ObjectNode) node).children.values()) {
                child.expanded = expanded;
                setExpandedRecursive(child, expanded);
            }
        } else if (node instanceof ArrayNode) {
            for (TreeNode child : ((ArrayNode) node).children) {
                child.expanded = expanded;
                setExpandedRecursive(child, expanded);
            }
        }
    }

    /**
     * Snapshot of one node for one flatten pass; it is rebuilt, not updated, when anything is
     * toggled.
     */
    private static final class VisibleRow {
        int nodeId;
        int depth;
        /**
         * Depths of the ancestors passed down by addObjectRows and addArrayRows; each row gets its
         * own set.
         */
        Set<Integer> markedDepths;
        boolean expandable;
        /**
         * Copies the node's expanded flag at flatten time; primitive and null rows always pass
         * true.
         */
        boolean expandedIcon;
        boolean isLastChild;
        CharSequence label;

        private VisibleRow(int nodeId, boolean expandedIcon, int depth, Set<Integer> markedDepths, boolean isLastChild, boolean expandable, CharSequence label) {
            this.nodeId = nodeId;
            this.expandedIcon = expandedIcon;
            this.depth = depth;
            this.markedDepths = markedDepths;
            this.isLastChild = isLastChild;

            this.expandable = expandable;
            this.label = label;
        }
    }

    private int resolveColor(int colorId) {
        // Resolves the color through the context's Resources without a theme.
        return context.getResources().getColor(colorId);
    }

    /**
     * Emits the object's own row and, if the object is expanded, one subtree per entry in map
     * order, with the entry key as label. A collapsed object contributes only its own row.
     */
    private void addObjectRows(List<VisibleRow> rows, CharSequence keyLabel, boolean isLastChild,
                               Set<Integer> parentMarkedTrees, ObjectNode node) {
        rows.add(new VisibleRow(node.nodeId, node.expanded, node.depth, parentMarkedTrees, isLastChild, true, keyLabel));
        if (!node.expanded) {
            return;
        }
        if (node.children != null) {
            int childIndex = 0;
            for (Map.Entry<String, TreeNode> child : node.children.entrySet()) {
                // Each child gets a fresh copy, so adding this depth never changes the set already
                // stored in this object's row. The depth is added only when this object is neither
                // the root nor its parent's last child: a depth-1 object with a later sibling
                // hands {1} to its children, while a last child passes its parent's set on
                // unchanged.
                Set<Integer> nextMarkedTrees = new HashSet<>(parentMarkedTrees);
                if (!isLastChild && node.depth != 0) {
                    nextMarkedTrees.add(node.depth);
                }
                // The pre-increment compares the 1-based position with the count, so for three
                // entries the flags come out false, false, true.
                boolean nextIsLastChild = ++childIndex == node.children.size();
                addNodeRows(rows, child.getKey(), nextIsLastChild, nextMarkedTrees, child.getValue());
            }
        }
    }


    private void addArrayRows(List<VisibleRow> rows, CharSequence keyLabel, boolean isLastChild,
                              Set<Integer> parentMarkedTrees, ArrayNode node) {
        // Unlike object rows, the array's own label goes through styleLabel.
        rows.add(new VisibleRow(node.nodeId, node.expanded, node.depth, parentMarkedTrees, isLastChild, true, styleLabel(keyLabel)));
        if (!node.expanded) {
            return;
        }
        if (node.children != null) {
            int childIndex = 0;
            for (TreeNode child : node.children) {
                Set<Integer> nextMarkedTrees = new HashSet<>(parentMarkedTrees);
                if (!isLastChild && node.depth != 0) {
                    nextMarkedTrees.add(node.depth);
                }
                boolean nextIsLastChild = ++childIndex == node.children.size();
                SpannableStringBuilder indexLabel = null;
                // Primitive and null elements get no label and show only their value; object and
                // array elements are labeled with their index. TreeNode does not override equals,
                // so indexOf matches by identity and equals childIndex minus one.
                if (!(child instanceof PrimitiveNode || child instanceof NullNode)) {
                    indexLabel = new SpannableBuilder(String.valueOf(node.children.indexOf(child)))
                            .setTextColor(resolveColor(R.color.color00e8)).spannable;
                }
                addNodeRows(rows, indexLabel, nextIsLastChild, nextMarkedTrees, child);
            }
        }
    }


    /**
     * Dispatches on node kind. Objects and arrays recurse through their own methods. A primitive
     * or null becomes one non-expandable row: an optional styled key followed by the colored value
     * text.
     */
    private void addNodeRows(List<VisibleRow> rows, CharSequence keyLabel, boolean isLastChild,
                             Set<Integer> parentMarkedTrees, TreeNode node) {
        if (node instanceof ObjectNode) {
            addObjectRows(rows, keyLabel, isLastChild, parentMarkedTrees, (ObjectNode) node);
        } else if (node instanceof ArrayNode) {
            addArrayRows(rows, keyLabel, isLastChild, parentMarkedTrees, (ArrayNode) node);
        } else if (node instanceof PrimitiveNode) {
            int valueType = ((PrimitiveNode) node).valueType;
            String valueText = ((PrimitiveNode) node).valueText;

            SpannableBuilder labelBuilder;
            if (keyLabel == null) {
                labelBuilder = new SpannableBuilder();
            } else {
                labelBuilder = new SpannableBuilder(styleLabel(keyLabel));
            }

            // Stays 0 only for a type code outside 0–3, which buildNode never produces.
            int valueColor = 0;
            switch (valueType) {
                case 0: {
                    valueColor = resolveColor(R.color.color00ec);
                    break;
                }
                case 1: {
                    valueColor = resolveColor(R.color.color00e6);
                    break;
                }
                case 2: {
                    valueColor = resolveColor(R.color.color00ed);
                    break;
                }
                case 3: {
                    valueColor = resolveColor(R.color.color00e9);
                    break;
                }
            }
            labelBuilder.append(new SpannableBuilder(valueText).setTextColor(valueColor).spannable);
            rows.add(new VisibleRow(node.nodeId, true, node.depth, parentMarkedTrees, isLastChild, false, labelBuilder.spannable));
        } else if (node instanceof NullNode) {
            String valueText = ((NullNode) node).text;

            SpannableBuilder labelBuilder;
            if (keyLabel == null) {
                labelBuilder = new SpannableBuilder();
            } else {
                labelBuilder = new SpannableBuilder(styleLabel(keyLabel));
            }

            labelBuilder.append(new SpannableBuilder(valueText).setTextColor(resolveColor(R.color.color00eb)).spannable);
            rows.add(new VisibleRow(node.nodeId, true, node.depth, parentMarkedTrees, isLastChild, false, labelBuilder.spannable));
        }
    }

    /**
     * Starts the walk with the root marked as not last and an empty depth set. A primitive or null
     * root matches neither branch, so the list comes back empty.
     */
    public final List<VisibleRow> flattenVisibleRows() {
        List<VisibleRow> rows = new ArrayList<>();
        if (rootNode == null) {
            return rows;
        }

        if (rootNode instanceof ObjectNode) {
            addObjectRows(rows, decode(3, 7, -9712), false, new HashSet<>(), (ObjectNode) rootNode);
        } else if (rootNode instanceof ArrayNode) {
            addArrayRows(rows, decode(7, 12, -2921), false, new HashSet<>(), (ArrayNode) rootNode);
        }
        return rows;
    }
}
