// Stand-in for the maker's IM / sign-in client (com.elralio.net): the listener interfaces through which UserClass reports.
package com.elralio.net;

/**
 * Groups the callback interfaces through which UserClass reports login, presence, messages, file
 * transfers, friend changes and locations.
 */
public class ElralioListener {
    public interface LoginListener {
        void UserLogin(UserClass.LoginState state, String s);

        void NetError();
    }

    public interface UserStateListener {
        void RefreshFriendListCompleted();

        void UserOnline(int index, String userID, String s1);

        void UserOffline(int index, String userID);
    }

    public interface MessageListener {
        void TextMessage(String id, String time, String content);

        void CommandArrival(String id, String time, String content);
    }

    public interface FileTranslateListener {
        void StartSendFile(int fileIndex, UserClass.FileType fileType);

        void FileSendRefused(int fileIndex, String revUserID, String sendFilename);

        void FileSendProgress(int fileIndex, float fileSendProgress, float speed);

        void FileSendFinish(int fileIndex, String revUserID, String sendFilename);

        void ReceiveFileConfim(UserClass.FileOBJ fileOBJ);

        void StartRevFile(int fileIndex);

        void FileRevProgress(int fileIndex, float fileRevProgress, float speed);

        void FileRevFinish(int fileIndex, String sendUserID, String revFilename);
    }

    public interface FriendsListener {
        void RequestAddFriend(String userID, String s1);

        void FriendDel(String userID);

        void RefuseAddFriend(String userID, String s1);

        void DelFriendStatus(String userID, boolean success);

        void UserNotExist(String userID);

        void AddedFriend(String userID);
    }

    public interface LocationListener {
        void GetUserLocation(String userID, UserClass.TUDPDataEh data);

        void RequestUserLoction();

        void RemoveUserLocation();

        void GetUserTrack(String userID);

        void GetUserNewTrack(String userID, UserClass.TUDPDataEh data);

        void GetUserNewTrackEnd(String userID);
    }
}
