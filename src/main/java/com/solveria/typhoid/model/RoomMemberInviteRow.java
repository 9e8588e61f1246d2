/*
 * Models each row of a list that mixes current room members, a show-more or show-fewer toggle, app
 * users and address book contacts who can be invited. The static factory methods pick the concrete
 * subclass. An adapter uses getViewType to group rows and calls getView to bind a row, passing
 * back a recycled view when it has one. The three person rows share one inflated layout from
 * createView, whose ViewHolder is stored as the view's tag and read back on every bind, so a
 * recycled view must come from a row of the same view type. The rows hold no selection state of
 * their own: the two invitable rows ask an OnSelectedListener on each bind and report taps to it.
 */
package com.solveria.typhoid.model;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.AddressBookContact.InvitableContact;
import com.solveria.typhoid.views.ThumbnailView;

/**
 * Represents a row in a list of room members or people to invite.
 */
public abstract class RoomMemberInviteRow {
    private static final String TAG = Util.getLogTag(RoomMemberInviteRow.class);

    /**
     * Set once by the constructor from the subclass, and it always matches the constant that the
     * subclass's getViewType returns.
     */
    protected RowType mType;

    /**
     * Caches the five child views found once in createView, so rebinding a recycled row does not
     * have to look them up again.
     */
    private static class ViewHolder {
        ThumbnailView image;
        ImageView badge;
        TextView name;
        TextView username;
        TextView membership;
    }

    /**
     * Names the four row kinds. SHOW_MORE_OR_LESS_ROW builds a bare TextView with no ViewHolder
     * tag, so its views must not be recycled into the other three kinds.
     */
    public enum RowType {
        MEMBER_ROW,
        SHOW_MORE_OR_LESS_ROW,
        SOLVERIA_USER_ROW,
        CONTACT_ROW
    }

    protected RoomMemberInviteRow(RowType type) {
        this.mType = type;
    }

    /**
     * Returns RoomMemberRow rather than the base type, which gives callers direct access to
     * getContact. The three flags only affect how getView labels the row.
     */
    public static RoomMemberRow newRoomMemberInstance(Contact c, boolean isAdmin,
            boolean isPending, boolean isPendingContact) {
        return new RoomMemberRow(c, isAdmin, isPending, isPendingContact);
    }

    /**
     * The count is shown in the label, so 5 produces the text "5 more people".
     */
    public static RoomMemberInviteRow newShowMoreRoomMembersInstance(int moreRoomMembers) {
        return new ShowMoreOrLessRow(ShowMoreOrLessRow.Mode.SHOW_MORE, moreRoomMembers);
    }

    /**
     * Carries no count, because the SHOW_FEWER label is fixed text.
     */
    public static RoomMemberInviteRow newShowLessRoomMembersInstance() {
        return new ShowMoreOrLessRow(ShowMoreOrLessRow.Mode.SHOW_FEWER);
    }

    public static RoomMemberInviteRow newSolveRiaUserInstance(Contact c, OnSelectedListener listener) {
        return new SolveRiaUserRow(c, listener);
    }

    public static RoomMemberInviteRow newContactInstance(InvitableContact c,
            OnSelectedListener listener) {
        return new ContactRow(c, listener);
    }

    /**
     * Inflates with no parent and sets the regular font on the three text fields only here, so
     * recycled views keep it. The holder is stored as the view's tag, and each person row's
     * getView casts that tag back to a ViewHolder.
     */
    public View createView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.invite_to_room_member, null);
        ViewHolder holder = new ViewHolder();
        holder.image = (ThumbnailView) v.findViewById(R.id.image);
        holder.badge = (ImageView) v.findViewById(R.id.badge);
        holder.name = (TextView) v.findViewById(R.id.name);
        holder.name.setTypeface(AppState.INSTANCE.fontRegular);
        holder.username = (TextView) v.findViewById(R.id.username);
        holder.username.setTypeface(AppState.INSTANCE.fontRegular);
        holder.membership = (TextView) v.findViewById(R.id.membership);
        holder.membership.setTypeface(AppState.INSTANCE.fontRegular);

        v.setTag(holder);
        return v;
    }

    /**
     * Contract: if convertView is null, the row builds a new view. Otherwise it rebinds the view
     * it is given, which must have come from the same view type. It returns the view to display.
     */
    abstract public View getView(LayoutInflater inflater, View convertView);

    abstract public RowType getViewType();

    /**
     * The listener owns the selection. Rows call isSelected on every bind to choose the button's
     * label and color, and call onSelected when the button is tapped. There is one overload per
     * contact kind.
     */
    public interface OnSelectedListener {
        void onSelected(Contact contact);

        void onSelected(InvitableContact contact);

        boolean isSelected(Contact contact);

        boolean isSelected(InvitableContact contact);
    }

    /**
     * Row for an SolveRia user that can be added or is already selected.
     */
    public static class SolveRiaUserRow extends RoomMemberInviteRow {
        protected Contact mContact;
        /**
         * May be null. The row then always shows "Add", and tapping the button does nothing.
         */
        protected OnSelectedListener mListener;

        public SolveRiaUserRow(Contact c, OnSelectedListener listener) {
            super(RowType.SOLVERIA_USER_ROW);
            mContact = c;
            mListener = listener;
        }

        @Override
        public RoomMemberInviteRow.RowType getViewType() {
            return RowType.SOLVERIA_USER_ROW;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = createView(inflater);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.image.setUserId(mContact.getUserId(), true);
            holder.badge.setImageResource(R.drawable.badge_solveria);
            holder.name.setText(mContact.getDisplayName());
            holder.username.setText(Util.prefixAt(mContact.getUsername()));
            holder.membership.setBackgroundResource(R.drawable.add_button);

            // Defaults to unselected when no listener is attached.
            boolean isSelected = false;
            if (mListener != null) {
                isSelected = mListener.isSelected(mContact);
            }
            int colorResId;
            String text;
            if (isSelected) {
                colorResId = R.color.plaingray;
                text = "Selected";
            } else {
                colorResId = R.color.white;
                text = "Add";
            }

            // Every button property is set on both paths because a recycled view may still carry
            // the previous row's state, label, color, tag and click handler.
            holder.membership.setSelected(isSelected);
            holder.membership.setTextColor(inflater.getContext().getResources().getColor(
                    colorResId));
            holder.membership.setText(text);
            // The contact travels on the button's tag, and the handler reads it back from the
            // clicked view. Setting a new listener on each bind replaces any handler left by an
            // earlier row.
            holder.membership.setTag(mContact);
            holder.membership.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The cast holds because this bind set the tag to a Contact just above.
                        mListener.onSelected((Contact) v.getTag());
                    }
                }
            });

            return convertView;
        }

        public Contact getContact() {
            return mContact;
        }
    }

    /**
     * Row for an address book contact that can be added or is already selected.
     */
    public static class ContactRow extends RoomMemberInviteRow {
        /**
         * Mirrors SolveRiaUserRow for address book entries. There is no user id, so the avatar
         * comes from the name, an email badge is used, and contactInfo is the secondary line.
         */
        protected InvitableContact mContact;
        protected OnSelectedListener mListener;

        public ContactRow(InvitableContact c, OnSelectedListener listener) {
            super(RowType.CONTACT_ROW);
            mContact = c;
            mListener = listener;
        }

        @Override
        public RoomMemberInviteRow.RowType getViewType() {
            return RowType.CONTACT_ROW;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = createView(inflater);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Builds the avatar from the contact's name rather than a user id.
            holder.image.setDefaultAvatar(mContact.name, true);
            holder.badge.setImageResource(R.drawable.badge_email);
            holder.name.setText(mContact.name);
            holder.username.setText(mContact.contactInfo);
            holder.membership.setBackgroundResource(R.drawable.add_button);

            boolean isSelected = false;
            if (mListener != null) {
                isSelected = mListener.isSelected(mContact);
            }
            int colorResId;
            String text;
            if (isSelected) {
                colorResId = R.color.plaingray;
                text = "Selected";
            } else {
                colorResId = R.color.white;
                text = "Add";
            }

            holder.membership.setSelected(isSelected);
            holder.membership.setTextColor(inflater.getContext().getResources().getColor(
                    colorResId));
            holder.membership.setText(text);
            holder.membership.setTag(mContact);
            holder.membership.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Casting to InvitableContact makes the compiler pick the InvitableContact
                        // overload of onSelected instead of the Contact overload.
                        mListener.onSelected((InvitableContact) v.getTag());
                    }
                }
            });

            return convertView;
        }

        public InvitableContact getContact() {
            return mContact;
        }
    }

    /**
     * Read-only status row for someone already in or invited to the room. It has no listener and
     * no click handling.
     */
    public static class RoomMemberRow extends RoomMemberInviteRow {
        private Contact mContact;
        private boolean mIsAdmin;
        private boolean mIsPending;
        /**
         * When true, getView ignores mIsAdmin and mIsPending and shows the email-invite style.
         */
        private boolean mIsPendingContact;

        public RoomMemberRow(Contact c, boolean isAdmin, boolean isPending, boolean isPendingContact) {
            super(RowType.MEMBER_ROW);
            mContact = c;
            mIsAdmin = isAdmin;
            mIsPending = isPending;
            mIsPendingContact = isPendingContact;
        }

        @Override
        public RoomMemberInviteRow.RowType getViewType() {
            return RowType.MEMBER_ROW;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            if (convertView == null) {
                convertView = createView(inflater);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Pending invitee: the avatar is built from the display name rather than a user id,
            // and the row always reads "Pending".
            if (mIsPendingContact) {
                holder.image.setDefaultAvatar(mContact.getDisplayName(), true);
                holder.badge.setImageResource(R.drawable.badge_email);
                holder.name.setText(mContact.getDisplayName());
                // Visibility is set on every path because a recycled view may still show the "You"
                // line from another row.
                holder.username.setVisibility(View.GONE);
                holder.membership.setBackgroundResource(R.drawable.member_border);
                holder.membership.setText("Pending");
                holder.membership.setTextColor(0xFF7f7f7f);
            } else {
                holder.image.setUserId(mContact.getUserId(), true);
                holder.badge.setImageResource(R.drawable.badge_solveria);
                holder.name.setText(mContact.getDisplayName());
                // Only the current user gets the visible "You" line. This branch needs a non-null
                // user id, because equals is called on it.
                if (mContact.getUserId().equals(AppState.INSTANCE.getMyId())) {
                    holder.username.setText("You");
                    holder.username.setVisibility(View.VISIBLE);
                } else {
                    holder.username.setVisibility(View.GONE);
                }

                // Admin takes precedence, so an admin who is also pending still shows "Admin".
                if (mIsAdmin) {
                    holder.membership.setBackgroundResource(R.drawable.admin_border);
                    holder.membership.setText("Admin");
                    int color = inflater.getContext().getResources().getColor(R.color.persimmon);
                    holder.membership.setTextColor(color);
                } else {
                    holder.membership.setBackgroundResource(R.drawable.member_border);
                    // For non-admins, mIsPending chooses between "Pending" and "In Room".
                    holder.membership.setText(mIsPending ? "Pending" : "In Room");
                    holder.membership.setTextColor(0xFF7f7f7f);
                }
            }

            return convertView;
        }

        public Contact getContact() {
            return mContact;
        }
    }

    /**
     * Builds its own centered TextView instead of the shared layout, so its views carry no
     * ViewHolder tag.
     */
    public static class ShowMoreOrLessRow extends RoomMemberInviteRow {
        public enum Mode {SHOW_MORE, SHOW_FEWER}
        /**
         * Only the two-argument constructor sets this, and it stays 0 for SHOW_FEWER, whose label
         * never reads it.
         */
        private int mMoreRoomMembers;
        private Mode mMode;

        public ShowMoreOrLessRow(Mode mode){
            super(RowType.SHOW_MORE_OR_LESS_ROW);
            mMode = mode;
        }

        public ShowMoreOrLessRow(Mode mode, int count) {
            this(mode);
            mMoreRoomMembers = count;
        }

        public RoomMemberInviteRow.RowType getViewType(){
            return RowType.SHOW_MORE_OR_LESS_ROW;
        }

        public View getView(LayoutInflater inflater, View convertView){
            // Styling is applied only when the view is created. A recycled convertView is assumed
            // to be a TextView already styled by this class.
            if (convertView == null){
                TextView tv = new TextView(inflater.getContext());
                tv.setTypeface(AppState.INSTANCE.fontMedium);
                int color = inflater.getContext().getResources().getColor(R.color.cerulean);
                tv.setTextColor(color);
                tv.setGravity(Gravity.CENTER);
                // Converts 10 dp into pixels for the top and bottom padding.
                int padding= Util.getDp(inflater.getContext(), 10);
                tv.setPadding(0, padding, 0, padding);
                tv.setBackgroundResource(R.drawable.option_selection);
                convertView = tv;
            }
            // The label is set on every bind, because a recycled view may come from a row of the
            // other mode.
            if(mMode == Mode.SHOW_MORE) {
                ((TextView) convertView).setText(String.valueOf(mMoreRoomMembers) + " more people");
            }else{
                ((TextView) convertView).setText("Show fewer people");
            }
            return convertView;
        }
    }

}
