/*
 * Builds the sidebar by chaining several child adapters into one flat list adapter, with each
 * child preceded by a header row that shows its section title. configureForCurrentUser decides
 * which sections exist. Folders and more are always added; integrations appear only for a
 * logged-in user with valid integrations, and projects only when active projects exist. Every
 * position lookup walks the sections in insertion order and treats each one as its child count
 * plus one header. Local broadcasts rebuild the sections on login and project updates and empty
 * them on logout, and start/stopReceivingBroadcasts also register and unregister the folders,
 * integrations and projects children.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.delegates.ClickAdapter;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.UserModel;

import java.util.LinkedHashMap;
import java.util.Map;

public class SideBarListAdapter extends BaseAdapter implements TimeDoctorBroadcastReceiver {
    private static final int SECTION_TYPE_HEADER = 0;
    private static final int SECTION_TYPE_CONTENT = 1;
    private static final int SECTION_TYPES_COUNT = 2;

    /**
     * Maps each section title to its child adapter. LinkedHashMap keeps insertion order, and that
     * order is the on-screen order of the sections.
     */
    private final Map<String,Adapter> mSectionsMap = new LinkedHashMap<>();
    /**
     * Holds the header titles in the same order as the map keys and is used only to draw header
     * rows. getView picks header n by counting sections, so both must be filled together, as
     * addSection and clearSections do.
     */
    private final ArrayAdapter<String> mSectionsOrder;
    private final FoldersAdapter mFoldersAdapter;
    private final ProjectsAdapter mProjectsAdapter;
    private final IntegrationsAdapter mIntegrationsAdapter;
    private final OptionsAdapter mOptionsAdapter;

    /**
     * The children are created before configureForCurrentUser so the sections it adds are
     * non-null. The options child gets no back reference and is not started or stopped with the
     * others.
     */
    public SideBarListAdapter(){
        mSectionsOrder = new ArrayAdapter<>(TimeDoctorApplication.context(), R.layout.list_header, R.id.listHeaderTitle);
        mFoldersAdapter = new FoldersAdapter(this);
        mProjectsAdapter = new ProjectsAdapter(this);
        mIntegrationsAdapter = new IntegrationsAdapter(this);
        mOptionsAdapter = new OptionsAdapter();
        configureForCurrentUser();
    }

    public FoldersAdapter getFoldersAdapter(){
        return mFoldersAdapter;
    }

    public ProjectsAdapter getProjectsAdapter(){
        return mProjectsAdapter;
    }

    public IntegrationsAdapter getIntegrationsAdapter(){
        return mIntegrationsAdapter;
    }

    public OptionsAdapter getOptionsAdapter(){
        return mOptionsAdapter;
    }

    /**
     * Rebuilds from scratch on every call, so repeated calls do not duplicate sections; the order
     * of the addSection calls here is the order shown.
     */
    public void configureForCurrentUser(){
        clearSections();

        // Folders
        addSection(TimeDoctorApplication.context().getResources().getString(R.string.sidebarSectionFolders),
                mFoldersAdapter);
        // Integrations if they exist
        if(UserModel.instance().isLoggedIn() && UserModel.instance().getCurrentActiveUser().hasValidIntegrations()) {
            addSection(TimeDoctorApplication.context().getResources().getString(R.string.sidebarSectionIntegrations),
                    mIntegrationsAdapter);
        }
        // Projects if they exist
        if(ProjectModel.instance().hasActiveProjects(false)) {
            addSection(TimeDoctorApplication.context().getResources().getString(R.string.sidebarSectionProjects),
                    mProjectsAdapter);
        }
        // More
        addSection(TimeDoctorApplication.context().getResources().getString(R.string.sidebarSectionMore),
                mOptionsAdapter);
    }

    private void addSection(String sectionTitle, Adapter adapter){
        mSectionsMap.put(sectionTitle,adapter);
        mSectionsOrder.add(sectionTitle);
        notifyDataSetChanged();
    }

    private void clearSections(){
        mSectionsMap.clear();
        mSectionsOrder.clear();
        notifyDataSetChanged();
    }

    /**
     * Turns a flat position into a click on a child. A section header returns without a click. A
     * row inside a ClickAdapter section is forwarded with the header row subtracted, so the child
     * receives its own zero-based index.
     */
    public void clickOnAdapter(int position){
        for (Object o : mSectionsMap.keySet()) {
            Adapter adapter = mSectionsMap.get(o);
            int size = adapter.getCount() + 1;

            if (position == 0) // Header
                return;

            if (position < size && adapter instanceof ClickAdapter){ // Inside this adapter
                ClickAdapter clickAdapter = (ClickAdapter) adapter;
                clickAdapter.clickAdapter(position - 1);
                return;
            }

            // Skips past this whole section, header included, so that position becomes relative to
            // the next section.
            position -= size;
        }
    }

    /**
     * Returns the section title for a header row, the child's item for a content row, or null past
     * the end. Example: folders with 3 items then more with 2 gives 7 rows. For position 5,
     * folders has size 4, so 5 becomes 1 in more; that is less than 3, which gives more's item 0.
     */
    @Override
    public Object getItem(int position){
        for (Object o : mSectionsMap.keySet()) {
            Adapter adapter = mSectionsMap.get(o);
            int size = adapter.getCount() + 1;

            if (position == 0) // Header
                return o;

            if (position < size) // Inside this adapter
                return adapter.getItem(position - 1);

            position -= size;
        }
        return null;
    }

    /**
     * Uses the flat position as the id, so ids shift whenever sections are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        int total = 0;
        for(Adapter adapter : mSectionsMap.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount(){
        return SECTION_TYPES_COUNT;
    }

    /**
     * Uses the same walk as getItem; positions past the end report content.
     */
    @Override
    public int getItemViewType(int position) {
        for (Object o : mSectionsMap.keySet()) {
            Adapter adapter = mSectionsMap.get(o);
            int size = adapter.getCount() + 1;
            if (position == 0)
                return SECTION_TYPE_HEADER;
            if (position < size)
                return SECTION_TYPE_CONTENT;
            position -= size;
        }
        return SECTION_TYPE_CONTENT;
    }

    public boolean areAllItemsSelectable(){
        return false;
    }

    /**
     * Header rows can be neither clicked nor selected.
     */
    @Override
    public boolean isEnabled(int position){
        return getItemViewType(position) != SECTION_TYPE_HEADER;
    }

    /**
     * sectionnum counts the skipped sections, so a header is drawn by the order adapter at the
     * matching index. Content rows are drawn by the child using its local position, and the list
     * recycles views per view type, so headers and content are never mixed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object o : mSectionsMap.keySet()) {
            Adapter adapter = mSectionsMap.get(o);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return mSectionsOrder.getView(sectionnum, convertView, parent);

            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // Otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    /**
     * Registers this adapter's own receiver, then each child that listens; must be paired with
     * stopReceivingBroadcasts.
     */
    @Override
    public void startReceivingBroadcasts() {
        IntentFilter f = new IntentFilter();
        f.addAction(ProjectModel.PROJECTS_UPDATED);
        f.addAction(UserModel.USER_LOGGED_OUT);
        f.addAction(UserModel.USER_LOGGED_IN);
        f.addAction(UserModel.USER_WILL_LOGOUT);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, f);

        if (mFoldersAdapter != null)
            mFoldersAdapter.startReceivingBroadcasts();
        if(mIntegrationsAdapter != null)
            mIntegrationsAdapter.startReceivingBroadcasts();
        if(mProjectsAdapter != null)
            mProjectsAdapter.startReceivingBroadcasts();
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);

        if (mFoldersAdapter != null)
            mFoldersAdapter.stopReceivingBroadcasts();
        if(mIntegrationsAdapter != null)
            mIntegrationsAdapter.stopReceivingBroadcasts();
        if(mProjectsAdapter != null)
            mProjectsAdapter.stopReceivingBroadcasts();
    }

    /**
     * Login and project updates rebuild the sections, which also re-checks whether integrations
     * and projects are shown. Logout and the pending-logout notice remove every section, headers
     * included, so the list stays empty until the next login or project update.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case UserModel.USER_LOGGED_IN:
                case ProjectModel.PROJECTS_UPDATED:
                    SideBarListAdapter.this.configureForCurrentUser();
                    break;
                case UserModel.USER_LOGGED_OUT:
                case UserModel.USER_WILL_LOGOUT:
                    SideBarListAdapter.this.clearSections();
                    break;
            }
        }
    };
}
