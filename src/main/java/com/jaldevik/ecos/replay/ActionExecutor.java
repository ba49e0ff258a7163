package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.record.RecordedAction;

/**
 * Executes recorded actions for echoes.
 */
public interface ActionExecutor {

    /**
     * Performs the action for the echo.
     *
     * @return the paradox the action caused, or {@code null}
     */
    ParadoxKind execute(Echo echo, RecordedAction action);
}
