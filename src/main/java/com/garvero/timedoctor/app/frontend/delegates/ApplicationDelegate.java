package com.garvero.timedoctor.app.frontend.delegates;

import com.garvero.timedoctor.service.managers.TaskSelection;

/**
 * Interface used to react to certain application actions.
 */
public interface ApplicationDelegate {
    /**
     * Called to indicate that a task has been selected by the user.
     *
     * @param selection The selected task.
     */
    void openSelection(TaskSelection selection);

    /**
     * Use this method to execute the given logout behavior.
     */
    void signOut();

    /**
     * Select the option with the given id.
     *
     * @param position option position.
     */
    void openOption(int position);

    /**
     * Select the integration with the given companyId.
     *
     * @param companyId Integration Id.
     */
    void openIntegration(int index);

    /**
     * Select the company with the given id.
     *
     * @param companyId Company Id.
     */
    void changeCompany(int companyId);

    /**
     * Select the folder with the given id.
     *
     * @param folderId Folder Id.
     */
    void openFolder(int folderId);

    /**
     * Select the project with the given id.
     *
     * @param projectId Id.
     */
    void openProject(int projectId);
}
