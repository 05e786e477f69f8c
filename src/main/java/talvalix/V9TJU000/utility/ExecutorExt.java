package talvalix.V9TJU000.utility;

/**
 * Esecutore di comandi esterni. Le classi della procedura lo dichiarano
 * soltanto come campo e non ne usano alcun metodo.
 */
public class ExecutorExt {
}
