package app.prinotor.player;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin "Updater": registrado ao lado do NativePlayer; o código não chama nenhum membro dele. */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin { }
