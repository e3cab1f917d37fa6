/*
 * Models a tree of named nodes, each with an int id, a saved flag and a checked flag. setChecked
 * pushes a check state down to all descendants, and hasCheckedChilds reads it back from the
 * leaves. The lookups search a fixed depth below the root: one level for institutes, two for
 * schools and three for classes. The school and class lookups return fresh copies of the ancestors
 * wrapping the original node found, and setClasseSaved walks the same three levels to update
 * classes.
 */
package com.brinodex.moby.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Tree node: the root holds institutes, institutes hold schools,
 * schools hold classes.
 */
public final class Tree
{
    final static String TAG = Tree.class.getSimpleName();
 
    protected final String name;
    protected final int id;
    /**
     * 1 means saved; isSaved tests for exactly 1, so any other value reads as not saved.
     */
    protected int saved;
 
    protected Tree parent = null;
    protected LinkedList<Tree> childs = new LinkedList<Tree>();
    
    protected boolean checked = false;
 
    public Tree(final String name, final int id, final int saved)
    {
        this.name = name;
        this.id = id;
        this.saved = saved;
    }
 
    public void addChild(final Tree child)
    {
        // Sets the back-link that getParent returns; nodes added straight to childs elsewhere in
        // this class keep their old parent.
        child.parent = this;
        childs.add(child);
    }
    
    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isSaved() {
        return saved == 1;
    }
    
    private void setSaved(boolean clSaved) {
        saved = clSaved ? 1 : 0;
    }
    
    public Tree getParent() {
        return parent;
    }
 
    public LinkedList<Tree> getChilds()
    {
        return childs;
    }
 
    @Override
    public String toString()
    {
        Iterator<Tree> iter = childs.iterator();
        // The local string shadows the childs field; e.g. a node "A" id 1 with one leaf child "B"
        // id 2 prints as "A 1[B 2[],]".
        String childs = "[";
        while(iter.hasNext()){
            Tree ch = iter.next();
            childs = childs.concat(ch+",");
        }
        childs = childs.concat("]");
        return name+" "+id+childs;
    }
    
    public boolean isChecked() {
        return this.checked;
    }
    
    /**
     * Recurses through every descendant, so checking an institute also checks all its schools and
     * classes.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        Iterator<Tree> iter = childs.iterator();
        while(iter.hasNext()){
            Tree ch = iter.next();
            ch.setChecked(checked);
        }
    }
    
    public boolean hasCheckedChilds() {
        // A leaf answers with its own flag. An inner node ignores its own flag and is true only if
        // some leaf below it is checked. The || skips the remaining children once one is found
        // true.
        if (childs.size() == 0) return isChecked(); 
        boolean ret = false;
        Iterator<Tree> iter = childs.iterator();
        while(iter.hasNext()){
            Tree ch = iter.next();
            ret = ret || ch.hasCheckedChilds();
        }
        return ret;
    }

    public Tree getSubTreeFromInstitut (int id)
    {
        // traccio ramo istituto
        Iterator<Tree> iter = childs.iterator();
        while(iter.hasNext()){
            Tree t = iter.next();
            // Returns the matching node itself, not a copy, so changes to it show in this tree.
            if (t.id == id) return t;
        }
        return null;
    }

    public Tree getSubTreeFromScuola (int id)
    {
        // traccio ramo istituto
        Iterator<Tree> iter = childs.iterator();
        while(iter.hasNext()){
            Tree t = iter.next(); // istituto
            // traccio ramo scuola
            Iterator<Tree> iter2 = t.childs.iterator();
            while(iter2.hasNext()){
                Tree t2 = iter2.next();
                if (t2.id == id) {
                    // The institute is copied without its other schools, so the result holds only
                    // the found school, whose parent still points at the original institute.
                    Tree ist = new Tree(t.name, t.id, t.saved);
                    ist.childs.add(t2);
                    return ist;
                }
            }
        }
        return null;
    }
    
    public Tree getSubTreeFromClasse (int id) {
        Iterator<Tree> iter = childs.iterator();
        while(iter.hasNext()){
            Tree t = iter.next(); // istituto
            // traccio ramo scuola
            Iterator<Tree> iter2 = t.childs.iterator();
            while(iter2.hasNext()){
                Tree t2 = iter2.next(); // scuola
                // traccio ramo classe
                Iterator<Tree> iter3 = t2.childs.iterator();
                while(iter3.hasNext()){
                    Tree t3 = iter3.next();
                    if (t3.id == id) {
                        // The copies keep name, id and saved but not checked, so both ancestors
                        // start unchecked while the class is the original node. The first match in
                        // iteration order wins, and null means no class has that id.
                        Tree ist = new Tree(t.name, t.id, t.saved); // ricreo albero istituto
                        Tree sc = new Tree(t2.name, t2.id, t2.saved); // ricreo albero scuola
                        sc.childs.add(t3);
                        ist.childs.add(sc);
                        return ist;
                    }
                }
            }
        }
        return null;
    }

    public void setClasseSaved (int id, boolean clSaved)
    {
        Iterator<Tree> iter = childs.iterator();
        while(iter.hasNext()){
            Tree t = iter.next(); // istituto
            // traccio ramo scuola
            Iterator<Tree> iter2 = t.childs.iterator();
            while(iter2.hasNext()){
                Tree t2 = iter2.next(); // scuola
                // traccio ramo classe
                Iterator<Tree> iter3 = t2.childs.iterator();
                while(iter3.hasNext()){
                    Tree t3 = iter3.next();
                    // The search continues after a match, so every class with this id is updated.
                    if (t3.id == id) {
                        t3.setSaved(clSaved);
                    }
                }
            }
        }
    }
}
