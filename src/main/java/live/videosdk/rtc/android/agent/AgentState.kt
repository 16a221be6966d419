/*
 * Four agent activity states; AgentParticipant starts at IDLE.
 */
package live.videosdk.rtc.android.agent

enum class AgentState { IDLE, SPEAKING, THINKING, LISTENING }
