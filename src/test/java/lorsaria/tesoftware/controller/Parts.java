package lorsaria.tesoftware.controller;

import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

/** Gives tests outside this package the started program's parts. */
public final class Parts {
    public static GUI gui(Brain brain) { return brain.gui; }
    public static SerialInterface si(Brain brain) { return brain.si; }
}
