/*
 * A clickable list row that shows one team member's rounded avatar, name, status icon and one line
 * of task or activity text. It inflates its child layout into itself when built from XML.
 * inflate() creates it from team_row inside a parent without attaching it. setTeamUser binds a
 * member and chooses the icon and text, and a click passes whatever member is bound at that moment
 * to TeamManager's detail request.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.managers.TeamManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUser;
import com.garvero.timedoctor.utils.DateTimeHelper;
import com.garvero.timedoctor.utils.PaintHelper;

public class TeamRow extends LinearLayout {

   /**
    * Read by the click listener at click time, so rebinding a recycled row changes which member a
    * click opens.
    */
   private TimeDoctorTeamUser mTeamUser = null;

   private ImageView mTeamUserAvatar;
   private TextView mTeamUserName;
   private TextView mTeamUserTask;
   private ImageView mTeamUserStatus;

   public TeamRow(Context context, AttributeSet attrs) {
      super(context, attrs, 0);

      constructRow();
   }

   /**
    * The cast requires team_row's root element to be a TeamRow; attachToRoot false leaves adding
    * the row to the caller.
    */
   public static TeamRow inflate(ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
      return (TeamRow) layoutInflater.inflate(R.layout.team_row, parent, false);
   }

   public TimeDoctorTeamUser getTeamUser() {
      return mTeamUser;
   }

   /**
    * Runs from the constructor, so the four child views are found before any setTeamUser call.
    */
   private void constructRow() {
      this.setClickable(true);

      LayoutInflater.from(getContext()).inflate(R.layout.team_row_child, this);

      this.mTeamUserAvatar = findViewById(R.id.teamRowUserAvatar);
      this.mTeamUserName = findViewById(R.id.teamRowUserName);
      this.mTeamUserTask = findViewById(R.id.teamRowUserTask);
      this.mTeamUserStatus = findViewById(R.id.teamRowUserStatus);

      this.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            TeamManager.instance().teamMemberDetailsIfAllowed(TeamRow.this.mTeamUser);
         }
      });
   }

   public void setTeamUser(TimeDoctorTeamUser teamUser) {
      this.mTeamUser = teamUser;

      // A null member only clears the field and leaves the previous avatar, name and text on
      // screen.
      if (this.mTeamUser == null) return;

      // getAvatar must return a bitmap here, since its width is read on the next line.
      Bitmap bitmap = teamUser.getAvatar(true);
      this.mTeamUserAvatar.setImageBitmap(PaintHelper.getRoundedCornerBitmap(bitmap, bitmap.getWidth()));
      this.mTeamUserName.setText(this.mTeamUser.getName());
      // A row bound before may have hidden the task line; the branches below hide it again.
      this.mTeamUserTask.setVisibility(VISIBLE);

      // The signed-in user with a running task shows that live task from TaskManager, in the
      // name's color, instead of the stored team status.
      if (this.mTeamUser.getDbId() == UserModel.instance().getActualUserId() && TaskManager.instance().getCurrentTask() != null) {
         this.mTeamUserStatus.setImageResource(R.drawable.team_icon_status_online);
         this.mTeamUserTask.setText(TaskManager.instance().getCurrentTask().getName());
         this.mTeamUserTask.setTextColor(this.mTeamUserName.getCurrentTextColor());
      } else if (this.mTeamUser.getTimeDoctorTeamUserStatus() != null) {
         this.mTeamUserStatus.setImageDrawable(this.mTeamUser.getTimeDoctorTeamUserStatus().getStatusIcon());
         String status = this.mTeamUser.getTimeDoctorTeamUserStatus().getStatus();

         String taskName = DateTimeHelper.formatDateToWorkTimestampString(
             this.mTeamUser.getTimeDoctorTeamUserStatus().getLastWorkedOn(),
             UserModel.instance().getActualCompanyTime(),
             getContext()
         );
         int textColor = this.mTeamUserName.getCurrentTextColor();

         // Status text is matched ignoring case: break prefixes the last-worked time, incomplete
         // registration replaces it with orange text, online shows the reported task name, and any
         // other status reads as last worked plus the time.
         if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_BREAK)) {
            taskName = getResources().getString(R.string.teamBreak) + " " + taskName;
         } else if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_INCOMPLETE_REGISTRATION)) {
            taskName = getResources().getString(R.string.teamIncompleteRegistration);
            textColor = ContextCompat.getColor(getContext(), R.color.orange);
         } else if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_ONLINE)) {
            taskName = this.mTeamUser.getTimeDoctorTeamUserStatus().getTaskName();
         } else {
            taskName = getResources().getString(R.string.teamLastWorked) + " " + taskName;
         }

         this.mTeamUserTask.setTextColor(textColor);

         // A null or whitespace-only text, such as an online member with no task name, hides the
         // line instead of leaving it empty.
         if (taskName != null && !taskName.trim().isEmpty()) {
            this.mTeamUserTask.setText(taskName);
         } else {
            this.mTeamUserTask.setVisibility(GONE);
         }
      } else {
         this.mTeamUserTask.setVisibility(GONE);
      }
   }
}
