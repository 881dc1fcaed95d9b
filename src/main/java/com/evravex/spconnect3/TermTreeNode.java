/*
 * Arranges a flat list of terms into a tree keyed by id path and flattens it back in display
 * order. buildTree walks from the root along each term's ';'-separated path plus its own id,
 * creating missing nodes, and attaches the term to the last node. collectTerms then lists a node's
 * own term before the terms of its children, visiting children sorted by term name.
 */
package com.evravex.spconnect3;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TermTreeNode {
	public String name;
	public Term term;
	public Map<String, TermTreeNode> children;

	public static TermTreeNode buildTree(List<Term> terms) {
	    TermTreeNode root = new TermTreeNode();
	    root.name = "Root";
        root.term = null;

	    for (Term term: terms) {
	        // Example: path "A;B" and id C give A, B, C. Nodes for A and B are created if absent,
	        // and only C's node receives the term. An empty path makes the term a direct child of
	        // the root.
	        String [] path = StringUtils.split(term.path, ";");
            List<String> list = new ArrayList<String>(Arrays.asList(path));
            list.add(term.id);
            
            TermTreeNode node = root;
            for (String elem: list) {
            	if (node.children == null) {
                    node.children = new HashMap<String, TermTreeNode>();
            	}
            	// A term whose full path matches an earlier one reuses that node, and the later
            	// term replaces the earlier one.
            	if (node.children.containsKey(elem)) {
                	node = node.children.get(elem);
                } else {
                    TermTreeNode newNode = new TermTreeNode();
                    newNode.name = elem;
                    newNode.children = null;
                    node.children.put(newNode.name, newNode);
                    node = newNode;
                }
            }
            node.term = term;
	    }
        return root;
	}
	
	public static ArrayList<Term> collectTerms(TermTreeNode node) {
		ArrayList<Term> elements = new ArrayList<Term>();
		// The root built by buildTree has no term, so a call on the root returns only its
		// descendants.
		if (node.term != null) {
			elements.add(node.term);
		}
		if (node.children != null) {
			
			// Sort by display name.
			TreeMap<String, TermTreeNode> childrenByName = new TreeMap<String, TermTreeNode>();			
			// Children are keyed by term name here, so two children with the same name keep only
			// the last one iterated.
			for (Map.Entry<String, TermTreeNode> child: node.children.entrySet()) {
				TermTreeNode item = child.getValue();
				childrenByName.put(item.term.name, item);				
			}
		    for (Map.Entry<String, TermTreeNode> child: childrenByName.entrySet()) {
		    	ArrayList<Term> subList = collectTerms(child.getValue());
		    	if (subList != null) {						
		    		elements.addAll(subList);
		    	}
			}
		}
		return elements;
	}
}
