/*
 * Entry in a sound list: a name and int id that are fixed at construction, plus two flags for
 * playing and chosen that can be changed later.
 */
package com.obterix.imesenger.item;

public class ItemSound {
    private String name;
    private int id;
    private boolean play;
    private boolean choose;

    public ItemSound(String name, int id, boolean play, boolean choose) {
        this.name = name;
        this.id = id;
        this.play = play;
        this.choose = choose;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isPlay() {
        return play;
    }

    public boolean isChoose() {
        return choose;
    }

    /**
     * Only `play` and `choose` have setters, so name and id never change after construction.
     */
    public void setPlay(boolean play) {
        this.play = play;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
