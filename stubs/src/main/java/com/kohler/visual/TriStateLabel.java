package com.kohler.visual;

import javafx.scene.control.Label;

/**
 * STAND-IN for the maker's UI control: a Label that shows its state as a mark and a colour.
 */
public class TriStateLabel extends Label {
    private TriStateLabelState state = TriStateLabelState.NOT_SET;

    public TriStateLabel() {
        setState(TriStateLabelState.NOT_SET);
    }

    public TriStateLabelState getState() {
        return state;
    }

    public void setState(TriStateLabelState state) {
        this.state = state;
        switch (state) {
            case SUCCESS:
                setGraphic(new Label("\u2714"));
                setStyle("-fx-text-fill: green;");
                break;
            case FAIL:
                setGraphic(new Label("\u2718"));
                setStyle("-fx-text-fill: firebrick;");
                break;
            default:
                setGraphic(new Label("\u25CB"));
                setStyle("-fx-text-fill: gray;");
        }
    }
}
