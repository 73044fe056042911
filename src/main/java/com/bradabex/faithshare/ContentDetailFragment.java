/*
 * Shows one content item passed in the fragment arguments under "content": its title, image,
 * updated date with an ordinal suffix, and description. The name and avatar beside it come from
 * the logged-in account when the user is an organization user, and otherwise from the Organization
 * looked up by the content's org id. Images load through the Universal Image Loader, using a
 * placeholder drawable while loading, for an empty URI and on failure. An edit button passes the
 * same content on to EditContentFragment, and only organization users can see it.
 */
package com.bradabex.faithshare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Content;
import com.bradabex.faithshare.db.Organization;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;

public class ContentDetailFragment extends BaseFragment
{
    //outlets
    protected TextView descLabel;

    //ivars
    protected Content content;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        // Inflated with attachToRoot false so the fragment can return the view itself at the end
        // of this method.
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_contentdetail, container, false);
        setHeaderTitle( "CONTENT DETAIL" );

        // A corner radius of 0 leaves the content image square. RGB_565 stores 2 bytes per pixel
        // instead of 4 for ARGB_8888, which halves the memory each cached bitmap takes.
        DisplayImageOptions displayContentImageOptions = new DisplayImageOptions.Builder()
                .displayer( new RoundedBitmapDisplayer( 0 ) )
                .showImageOnLoading( R.drawable.content_background )
                .showImageForEmptyUri( R.drawable.content_background )
                .showImageOnFail( R.drawable.content_background )
                .cacheInMemory( true )
                .bitmapConfig( Bitmap.Config.RGB_565 )
                .build();

        // The very large corner radius rounds the avatar much more strongly than the square
        // content image.
        DisplayImageOptions displayAvatarImageOptions = new DisplayImageOptions.Builder()
                .displayer( new RoundedBitmapDisplayer( 1000 ) )
                .showImageOnLoading( R.drawable.content_profile )
                .showImageForEmptyUri( R.drawable.content_profile )
                .showImageOnFail( R.drawable.content_profile )
                .cacheInMemory( true )
                .bitmapConfig( Bitmap.Config.RGB_565 )
                .build();

        // Every label and image below is filled only when the "content" argument is present;
        // without it, the views keep whatever the layout defines.
        if( getArguments().containsKey( "content" ) )
        {
            content = (Content) getArguments().getSerializable("content");
            TextView titleLabel = (TextView)rootView.findViewById( R.id.contentTitle );
            TextView nameLabel = (TextView)rootView.findViewById( R.id.orgName );
            ImageView contentImageView = (ImageView)rootView.findViewById( R.id.contentImageView );
            ImageView avatarImageView = (ImageView)rootView.findViewById( R.id.imageView );
            TextView dateLabel = (TextView)rootView.findViewById( R.id.contentUpdatedDate );
            descLabel = (TextView)rootView.findViewById( R.id.contentDescription );

            titleLabel.setText( content.getTitle() );

            String profileImage;

            // An organization user is looking at its own content, so the name and avatar come from
            // the logged-in account and no Organization lookup is needed.
            if( Account.isOrganizationUser() )
            {
                Account account = Account.getLoggedInUser();
                // A null organization name is shown as an empty label rather than being passed to
                // setText.
                if( account.getOrgName() != null )
                {
                    nameLabel.setText( account.getOrgName() );
                }
                else
                {
                    nameLabel.setText( "" );
                }

                profileImage = account.getProfileImage();
            }
            else
            {
                Organization organization = Organization.getByOrgId( content.getOrgId() );
                nameLabel.setText( organization.getOrgName() );

                profileImage = organization.getProfileImage();
            }

            if( content.getImage() != null )
            {
                ImageLoader.getInstance().displayImage( content.getImage(), contentImageView, displayContentImageOptions);
            }
            else
            {
                ImageLoader.getInstance().displayImage( "drawable://2130837630", contentImageView, displayContentImageOptions);
            }

            if( profileImage != null )
            {
                ImageLoader.getInstance().displayImage( profileImage, avatarImageView, displayAvatarImageOptions);
            }
            else
            {
                ImageLoader.getInstance().displayImage( "drawable://2130837632", avatarImageView, displayAvatarImageOptions);
            }

            // "MMM d" puts the day after the last space, with no leading zero. For example, a date
            // on the 22nd formats as "Mar 22", and that day number is cut out below.
            SimpleDateFormat format = new SimpleDateFormat( "MMM d" );
            String updatedDate = format.format( content.getUpdatedAt() );


            String date = updatedDate.substring( updatedDate.lastIndexOf( " " ) + 1 );

            // Only 1, 21 and 31 get "st", 2 and 22 get "nd", and 3 and 23 get "rd". The 11th, 12th
            // and 13th fall to the default, so 12 becomes "12th" rather than "12nd".
            switch( Integer.parseInt( date ) )
            {
                case 1:
                case 21:
                case 31:
                    updatedDate += "st";
                    break;

                case 2:
                case 22:
                    updatedDate += "nd";
                    break;

                case 3:
                case 23:
                    updatedDate += "rd";
                    break;

                default:
                    updatedDate += "th";
                    break;
            }


            dateLabel.setText( updatedDate );
            descLabel.setText( content.getContent() );


            // expand the label if it has more than 5 lines
            descLabel.post(new Runnable() {
                @Override
                public void run() {
                    // This runs from post() so that it executes after layout, when getLineCount
                    // reflects the wrapped text. If the text needs 7 lines, for example, the label
                    // is resized to 7; at 5 or fewer the layout's own line setting stays.
                    int numLines = descLabel.getLineCount();
                    if( numLines > 5 ) {
                        descLabel.setLines( numLines );
                    }
                }
            });
        }

        //edit button
        FontAwesomeButton editButton = (FontAwesomeButton)rootView.findViewById( R.id.btnEditContent );
        // The content field is read when the button is clicked, and sent under the same "content"
        // key that this fragment itself expects.
        editButton.getButton().setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Bundle bundle = new Bundle();
                bundle.putSerializable( "content", content );

                getMainActivity().loadFragment( EditContentFragment.class, bundle );
            }
        } );

        // The button is always created and wired, and is only hidden afterwards for accounts that
        // are not organization users.
        if( !Account.isOrganizationUser() )
        {
            editButton.setVisibility( View.GONE );
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
