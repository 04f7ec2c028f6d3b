// Shared by every day-NNN/ story page: adds a link back to the day's lesson in the shell.
const day = Number(location.pathname.match(/day-(\d{3})\//)[1]);
const back = document.createElement('a');
back.href = '../../../index.html?day=' + day;
back.textContent = 'Day ' + day;
document.body.prepend(back);
